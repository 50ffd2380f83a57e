/*
 * Signs in, reports a minor issue through MinorIssueService with a broadcast PendingIntent as the
 * callback, then polls the shared test server's data until exactly one issue is stored. Finally it
 * checks that the stored issue has the rental id, the signed-in username and the description.
 */
package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.model.MinorIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * A minor issue reported on a rental reaches the server with the issue's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class MinorIssueServiceTest extends AppTestSupport {

    @Test
    public void reportedIssueIsKeptForTheRental() throws Exception {
        signIn("mario.rossi");
        Context context = RuntimeEnvironment.getApplication();
        // The pending broadcast is only handed over; the test never waits for it and checks the
        // server data instead.
        PendingIntent call = PendingIntent.getBroadcast(context, 0, new Intent("MINOR_ISSUE_REPORTED"), 0);
        MinorIssueService.getInstance(context).reportMinorIssue(new MinorIssue(100, "Scratched left mirror"), call);

        final JsonArray issues = server.data.getAsJsonArray("minorIssues");
        // Polls until the server data holds one issue.
        waitFor(() -> issues.size() == 1);
        JsonObject issue = issues.get(0).getAsJsonObject();
        assertEquals(100, issue.get("rentalId").getAsLong());
        // The username is not part of the MinorIssue itself; it comes from the signed-in user.
        assertEquals("mario.rossi", issue.get("username").getAsString());
        assertEquals("Scratched left mirror", issue.get("description").getAsString());
    }
}
