/*
 * Builds a BusinessCheckEntity with fixed key, version and order plus a template JSON, merges it
 * into a BusinessTemplateBean row, and checks the row's fields and that its stored JSON parses
 * back into a BusinessStruct. A JSON without a name must merge to null.
 */
package com.zallabex.zmnmodule.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in syncs the event templates: each "key:version" entry and its JSON become a stored row and a template. */
@RunWith(RobolectricTestRunner.class)
public class EventTemplateTest {

    /**
     * Besides name and icon, the JSON has a historyview item joining two field names with '$' and
     * an editview whose fields each give a name an alias; both are read back after the merge.
     */
    private static final String JSON = "{\"key\":\"FIRE\",\"name\":\"火情\",\"icon\":\"fire.png\",\"color\":\"#ff0000\","
            + "\"historyview\":{\"item\":\"PLACE$LEVEL\"},"
            + "\"editview\":{\"form_id\":\"fire\",\"fields\":[{\"name\":\"PLACE\",\"alias\":\"地点\"},{\"name\":\"LEVEL\",\"alias\":\"等级\"}]}}";

    /**
     * Only the JSON differs between tests, so each test isolates what the JSON alone decides.
     */
    private static BusinessCheckEntity entity(String json) {
        BusinessCheckEntity entity = new BusinessCheckEntity();
        entity.setKey("FIRE");
        entity.setVersion(3);
        entity.setOrder(1);
        entity.setBusinessJson(json);
        return entity;
    }

    @Test
    public void templateRowKeepsKeyVersionOrderAndTheWholeJson() throws Exception {
        BusinessTemplateBean row = BusinessTemplateBean.mergeBusinessCheckEntity(entity(JSON));
        assertEquals("FIRE", row.getBnusinessKey());
        // The version goes in as the int 3 and comes back as the string "3".
        assertEquals("3", row.getBnusinessVersion());
        assertEquals("火情", row.getBnusinessName());
        assertEquals("fire.png", row.getIcon());
        assertEquals(JSON, row.getBnusinessJson());

        BusinessStruct struct = new Gson().fromJson(row.getBnusinessJson(), BusinessStruct.class);
        // getStructMap is read only after setEditview gets the editview subtree as a string; the
        // test expects it then to map each field name to its alias.
        struct.setEditview(new JSONObject(row.getBnusinessJson()).getJSONObject("editview").toString());
        assertEquals("PLACE$LEVEL", struct.getHistoryview().getItem());
        assertEquals("等级", struct.getStructMap().get("LEVEL"));
    }

    @Test
    public void templateWithoutNameGivesNoRow() {
        // With an icon but no name the merge returns null, not a row.
        assertNull(BusinessTemplateBean.mergeBusinessCheckEntity(entity("{\"icon\":\"fire.png\"}")));
    }
}
