/*
 * Feeds canned server bodies to two response parsers and catches whichever callback fires. A
 * successful body should arrive as its DTO, and a negative boolean reply should arrive as an
 * exception. Each parser is built on a Bundle filled by the helper, set up with setMode and a
 * callback, and then run with parseLast.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDataRevisionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DataRevisionItem;
import hk.renronor.smv.androidlibrary.ui.tagging.BundleTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The body goes in as a one-element string list, under the key formatted from the API tag and
     * "responses". The parsers in this file are expected to read it from that key.
     */
    private static Bundle responses(String tag, String body) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(BundleTag.formatTag(tag, "responses"), new ArrayList<>(Collections.singletonList(body)));
        return bundle;
    }

    @Test
    public void serverBodyBecomesItsDto() throws Exception {
        // Both callbacks complete the same future, with the DTO or with the exception. The timed
        // get then fails the test instead of hanging if neither callback fires.
        CompletableFuture<Object> result = new CompletableFuture<>();
        GetDataRevisionParser parser = new GetDataRevisionParser(responses("API_SMV_GETDATAREVISION",
                "[{\"revision\":7,\"item\":\"RoadList\",\"lastUpdate\":1500}]"));
        parser.setMode(true, true);
        parser.setCallback(new GetDataRevisionParser.Callback() {
            @Override
            public void onSuccess(GetDataRevisionDTO dto) {
                result.complete(dto);
            }

            @Override
            public void onFailure(Exception e) {
                result.complete(e);
            }
        });
        parser.parseLast();

        // If onFailure ran, the future holds an exception and this cast throws, so the test fails.
        GetDataRevisionDTO dto = (GetDataRevisionDTO) result.get(5, TimeUnit.SECONDS);
        assertEquals(1, dto.revisions.size());
        // The JSON string "RoadList" must come back as the enum constant of that name, and the
        // numeric revision as 7.
        assertEquals(DataRevisionItem.RoadList, dto.revisions.get(0).item);
        assertEquals(7, dto.revisions.get(0).revision);
    }

    @Test
    public void negativeResultBecomesItsException() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // A body of {"success":false} is a well-formed reply whose result is negative.
        DeleteDriverQueueParser parser = new DeleteDriverQueueParser(responses("API_SMV_DELETEDRIVERQUEUE", "{\"success\":false}"));
        parser.setMode(true, true);
        parser.setCallback(new DeleteDriverQueueParser.Callback() {
            @Override
            public void onSuccess() {
                result.complete("success");
            }

            @Override
            public void onFailure(Exception e) {
                result.complete(e);
            }
        });
        parser.parseLast();

        // The negative result has to reach onFailure as a NegativeBooleanResult; completing with
        // "success" or with any other exception type fails here.
        assertTrue(result.get(5, TimeUnit.SECONDS) instanceof NegativeBooleanResult);
    }
}
