/*
 * Collects several numbered max_log values, plus an optional notify value, from one JSON object
 * into a list of longs that the caller owns. The outer class has no fields, and FileItemCreator
 * does the work. It reads the object as a tree, probes max_log0 up to max_log(n-1) in order, and
 * then checks notify. Its deserialize returns null, so results are read only from the list passed
 * to the constructor.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE)
public final class qbox_get_max_log_multi {

    public static final class FileItemCreator extends JsonDeserializer<qbox_get_max_log_multi>
    {
        /**
         * Number of numbered keys to probe; 0 or a negative count probes none.
         */
        private long mItemCount = 0L;
        private ArrayList<Long> mResult = null;

        public FileItemCreator(long itemCount, ArrayList<Long> result)
        {
            mItemCount = itemCount;
            mResult = result;
        }

        @Override
        public qbox_get_max_log_multi deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode node = jp.getCodec().readTree(jp);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            for(int i=0;i<mItemCount;i++)
            {
                String fieldName = "max_log"+i;
                // Missing keys are skipped, not filled, so list positions shift: with a count of 3
                // and only max_log0=5 and max_log2=9 present, the list gets 5, 9. asLong(0) maps
                // non-numeric values to 0.
                if(node.has(fieldName))
                {
                    mResult.add(node.get(fieldName).asLong(0));
                }
            }

            if(node.has("notify"))
            {
                // When present, notify is always the last element appended.
                mResult.add(node.get("notify").asLong(0));
            }
            return null;
        }
    }
}
