package com.welverex.resapp;

/**
 * One stored paper as RespapersDao reads it from the respapers table.
 */
public class DownloadEntry {

    public final String path;
    public final String title;
    /**
     * The paper's Subject; the papers list groups its rows by it.
     */
    public final String section;
    public final int pageCount;
    public final int questionCount;
    public final int responseCount;
    /**
     * lastModified, in seconds.
     */
    public final long modifiedSeconds;

    /**
     * Only path, title, subject, the page, question and response counts and lastModified are kept.
     * The other arguments are accepted and dropped.
     */
    public DownloadEntry(String path, String title, String splitter, int numPages, int numQs,
                         int numRs, String pageSizes, int year, String subject, int grade,
                         String whatIsIt, long fileId, long lastModified, long lineIndent) {
        this.path = path;
        this.title = title;
        this.section = subject;
        this.pageCount = numPages;
        this.questionCount = numQs;
        this.responseCount = numRs;
        this.modifiedSeconds = lastModified;
    }
}
