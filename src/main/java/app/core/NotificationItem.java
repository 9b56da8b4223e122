/*
 * Holds one notification and renders it as HTML for a page made of htmlHeader, any number of rows
 * from toRowHtml, then htmlFooter. The constructor replaces every '<' in its string inputs with
 * '-', so sender names and text can't open tags when pasted into the row. The type code drives
 * three things together: the fixed message in getMessage, the target URL in getLink and the
 * colored bar class in typeBar. Rows can be appended later through the header's insertRow script,
 * and type 1 rows carry an id that removeRow can target.
 */
package app.core;

import android.text.format.DateUtils;

public class NotificationItem {
    private int type;
    private long timestamp;
    private long alertId;
    private String userId;
    private String senderName;
    private String itemId;
    private String text;

    private boolean read = false;

    /**
     * senderName may be null and then falls back to the cleaned userId. userId, itemId and text
     * must be non-null, since replace is called on each of them.
     */
    public NotificationItem(long timestamp, int type, String userId, String senderName, String itemId, String text, long alertId) {
        this.timestamp = timestamp;
        this.type = type;
        this.userId = userId.replace('<', '-');
        if (senderName == null) {
            this.senderName = userId.replace('<', '-');
        } else {
            this.senderName = senderName.replace('<', '-');
        }
        this.itemId = itemId.replace('<', '-');
        this.text = text.replace('<', '-');
        this.alertId = alertId;
    }

    /**
     * Leaves the table open for rows and footer. insertRow appends to the table and scrolls to the
     * bottom; removeRow does nothing if the id isn't found. The vmtd1 to vmtd9 classes match the
     * class typeBar builds for types 1 to 9.
     */
    public static String htmlHeader() {
        return "<html><head><script type=\"text/javascript\">function insertRow(rowHtml){ var tbl = document.getElementById('ptable'); tbl.innerHTML += rowHtml; window.scrollTo(0, document.body.scrollHeight);} " +
                "function removeRow(trid) {var elem = document.getElementById(trid); elem && elem.parentNode && elem.parentNode.removeChild(elem);}</script>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\" />" +
                "<style>table {border-collapse: collapse;width:100%;} tr {border-bottom:2px solid #333;color:#aaa;padding-top:5px;margin-bottom:5px;background:linear-gradient(#000, #181818) repeat scroll 0% 0% transparent;} body {background:#000;margin:0px;} td {padding:0px;} .pimg {padding:5px;padding-left:0px;margin-right:4px;} .timestamp {position:absolute;top:0px;right:0px;font-size:0.7em;color:#888;margin:0px;} .islive {position:absolute;bottom:0px;right:0px;font-size:0.6em;color:#ddd;background-color:#f00;margin:0px;border-radius:4px;padding:0px 3px 0px 3px;font-weight:bold;} .msg {margin:0px;font-size:0.8em;font-color:#ddd} .fuid {color:#bbb;font-size:1.1em;} .vmdiv {width:3px;height:50px;padding:0px;margin-right:2px;} .vmtd1 {background: #faa;} .vmtd2 {background: yellow;} .vmtd3 {background: #f00;} .vmtd4 {background: #ccc;} .vmtd5 {background: #ccc;} .vmtd6 {background: #0f0;} .vmtd7 {background: #800;} .vmtd8 {background: #444;} .vmtd9 {background: #444;}</style>" +
                "<body onload=\"window.scrollTo(0, document.body.scrollHeight);\"><table id=\"ptable\">";
    }

    public static String htmlFooter() {
        return "</table></body></html>";
    }

    private String imageTag() {
        return "<img class=\"pimg\" src=\"" + attr(getImageUrl()) + "\" width=\"50\" height=\"50\" />";
    }

    /**
     * Replaces '&' first, so the '&' inside the added &quot; entities is not escaped a second
     * time.
     */
    private static String attr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;");
    }

    /**
     * A type outside 1 to 9 yields a class name such as vmtd12 that has no style in the header.
     */
    private String typeBar() {
        return "<div class=\"vmdiv vmtd" + type + "\"> </div>";
    }

    public static final String[] placeholders = {"", "", "", "", "", "", ""};

    /**
     * Types 1 to 9 get fixed wording and ignore text; any other type shows the stored text. For
     * example, type 2 with includeSenderName gives the fuid span with the name and a colon, a line
     * break, then "Just Faved you!".
     */
    public String getMessage(boolean includeSenderName) {
        String senderDiv = "";
        if (includeSenderName) senderDiv = "<span class=\"fuid\">" + senderName + ":</span><br/>";
        if (type == 1) {
            senderDiv += "One or more new Inbox messages.";
        } else if (type == 2) {
            senderDiv += "Just Faved you!";
        } else if (type == 3) {
            senderDiv += "Uploaded a new StudyDoc. Check it out!";
        } else if (type == 4) {
            senderDiv += "Responded to a question you are following.";
        } else if (type == 5) {
            senderDiv += "Commented on one of your responses, comments or ratings.";
        } else if (type == 6) {
            senderDiv += " Gave a thumbs up to one of your responses!";
        } else if (type == 7) {
            senderDiv += "One of your responses received a thumbs down.";
        } else if (type == 8) {
            senderDiv += "Is asking for help on a StudyDoc or question.";
        } else if (type == 9) {
            senderDiv += "Is inviting you for an STS (Study Together Session).";
        } else {
            senderDiv += text;
        }
        return senderDiv;
    }

    public String getSenderName() { return senderName; }

    public String getUserId() { return userId; }

    public String toRowHtml(long lastShownId) {
        String msg = getMessage(true);
        // Escapes backslashes before quotes, so the backslashes added for quotes are not doubled.
        // The result is safe inside the single-quoted script string, and attr then fits it into
        // the double-quoted onclick attribute.
        String loc = attr(getLink().replace("\\", "\\\\").replace("'", "\\'"));

        String liveBadge = "";
        String hideLive = "";
        // && binds tighter than ||, so the badge shows for a read type 1 item or for any alert
        // newer than lastShownId. A negative lastShownId turns off the second test; with
        // lastShownId 10, alertId 11 shows NEW. hideLive hides the badge on click, before
        // navigation.
        if (read && type == 1 || lastShownId >= 0 && getAlertId() > lastShownId) {
            liveBadge = "<p class=\"islive\" id=\"islive_"+alertId+"\">NEW</p>";
            hideLive = "document.getElementById('islive_"+alertId+"').style.display='none';";
        }

        String htmlId = "";
        // Only inbox rows get an id, so removeRow can replace an older row for the same user.
        if (type == 1) htmlId = " id=\"" + attr(getRowId()) + "\"";

        if (htmlId.length() > 0) AppLog.info("inbox", "row id is: " + htmlId + ", lurl is: " + loc);
        // timestamp is in seconds; multiplying by 1000 gives the milliseconds DateUtils expects.
        return "<tr onclick=\"" + hideLive + "location.href='" + loc + "';\"" + htmlId + "><td valign=\"middle\" align=\"center\">" + typeBar() + "</td><td valign=\"middle\">" + imageTag() + "</td><td valign=\"top\" style=\"padding:5px;\"><div style=\"position:relative;\"><p class=\"msg\">" + msg + "</p>" +
                liveBadge + "<p class=\"timestamp\">" + DateUtils.getRelativeTimeSpanString(1000 * timestamp) + "</p></td></tr>";
    }

    /**
     * Combines user and type, so every inbox row for the same user has the same id.
     */
    public String getRowId() {
        return "inbox_" + userId + "_" + type;
    }

    public int getType() {
        return type;
    }

    public String getImageUrl() {
        return "https://pl.studydoc.example/160/" + userId + ".jpg";
    }

    public String getPlainMessage() {
        return getMessage(false);
    }

    public long getAlertId() { return alertId; }

    /**
     * Type 1 uses the configurable server base, type 2 a profile page, types 3 to 8 share one item
     * URL, type 9 a session URL, and any other type uses itemId itself as the link.
     */
    public String getLink() {
        String loc = null;
        switch (type) {
            case 1: loc = ServerUrls.baseUrl + "/inb";
                break;
            case 2:
                loc = "https://www.studydoc.example/" + userId + "/about";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                loc = "https://www.studydoc.example/f/r?id=" + itemId;
                break;
            case 9:
                loc = "https://www.studydoc.example/s/t?id=" + itemId;
                break;
            default:
                loc = itemId;
        }
        return loc;
    }

    /**
     * Only affects the NEW badge for type 1 items.
     */
    public void setRead(boolean read) {
        this.read = read;
    }
}
