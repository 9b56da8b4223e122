package com.welverex.resapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ResPapers p = Robolectric.buildActivity(ResPapers.class, next).setup().get();
        System.out.println("COUNT " + ((android.widget.ListView) p.findViewById(R.id.res_listview)).getAdapter().getCount());
    }
}
