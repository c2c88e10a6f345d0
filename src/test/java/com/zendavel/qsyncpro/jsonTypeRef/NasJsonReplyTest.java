/*
 * Reads NAS JSON replies into the jsonTypeRef classes with a Jackson mapper set up by appMapper.
 * One test binds a quota reply with volume entries; the other registers
 * qbox_get_max_log_multi.FileItemCreator as a custom deserializer and checks the values it writes
 * into the list it was given.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** NAS JSON replies read into the jsonTypeRef classes with the mapper settings the app uses. */
public class NasJsonReplyTest {

    /**
     * Unknown JSON keys are ignored and keys match properties regardless of letter case.
     */
    private static ObjectMapper appMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        return mapper;
    }

    @Test
    public void quotaReplyBindsEachVolumeWithItsMisspeltKey() throws Exception {
        // The key "avaiable_quota_size" is spelled as the class's getter is, and the sizes arrive
        // as strings and stay strings.
        String reply = "{\"status\":0,\"quota\":[{\"vol_id\":1,\"used_quota_size\":\"1024\","
                + "\"avaiable_quota_size\":\"4096\"},{\"vol_id\":2,\"used_quota_size\":\"0\","
                + "\"avaiable_quota_size\":\"77\"}]}";
        qbox_get_quota_info info = appMapper().readValue(reply, qbox_get_quota_info.class);
        assertEquals(2, info.getQuota().size());
        assertEquals(1, info.getQuota().get(0).getVol_id());
        assertEquals("1024", info.getQuota().get(0).getUsed_quota_size());
        assertEquals("77", info.getQuota().get(1).getAvaiable_quota_size());
    }

    @Test
    public void maxLogMultiKeepsIndexOrderSkipsMissingKeysAndEndsWithNotify() throws Exception {
        ArrayList<Long> result = new ArrayList<>();
        ObjectMapper mapper = appMapper();
        SimpleModule module = new SimpleModule();
        // The deserializer is built with 3 and the list it fills; the object readValue returns is
        // not used.
        module.addDeserializer(qbox_get_max_log_multi.class, new qbox_get_max_log_multi.FileItemCreator(3, result));
        mapper.registerModule(module);
        mapper.readValue("{\"max_log0\":12,\"max_log2\":\"x\",\"max_log5\":9,\"notify\":3}",
                qbox_get_max_log_multi.class);
        // max_log0 gives 12, max_log1 is missing and skipped, max_log2's "x" gives 0, max_log5
        // lies past index 2 and adds nothing, and notify's 3 comes last: [12, 0, 3].
        assertEquals(Arrays.asList(12L, 0L, 3L), result);
    }
}
