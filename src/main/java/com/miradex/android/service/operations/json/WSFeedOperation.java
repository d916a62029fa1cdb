/*
 * Retrieves the list of feeds from the WSFeed.json service and turns the reply into FeedMetadata.
 * FeedHandler reads the JSON as an object whose linked-list key holds an array of FeedData, and it
 * parses dates with its own pattern. The constructor turns off both writing and reading the cache,
 * and neither factory changes that. The second factory only adds a batch size to the query.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.texterity.cms.data.FeedData;
import com.texterity.webreader.view.data.response.FeedMetadata;
import com.texterity.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

public class WSFeedOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String TAG = "FeedOperation";

    private static final String SERVICE_FILE = "WSFeed.json";

    public WSFeedOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        super(
              service,
              3);
        handler = new FeedHandler(delegate);
        // Replies are neither saved to the cache nor read from it, so each run fetches fresh data.
        setCacheData(false);
        setReadFromCache(false);
    }

    public static WSFeedOperation createFeedOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        WSFeedOperation operation = new WSFeedOperation(context, service, delegate);
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, null);
        return (operation);
    }

    public static WSFeedOperation createFeedOperationWithBatchSize(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        int batchSize)
    {
        WSFeedOperation operation = new WSFeedOperation(context, service, delegate);
        Map<String, String> params = operation.getParamMap();
        // The int is turned into text by concatenation, so a batch size of 25 is sent as
        // batchSize=25.
        params.put("batchSize", batchSize + "");
        operation.url = operation.createServiceUrl(context, SERVICE_FILE,
                                                   null, params);
        return (operation);
    }

    static class FeedHandler extends JSONServiceHandler
    {
        /**
         * HH is a 24-hour clock, and S reads the millisecond field after the seconds.
         */
        private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.S";

        public FeedHandler(ServiceDelegate delegate)
        {
            super(delegate, FeedMetadata.class);
        }

        @SuppressWarnings("unchecked")
        @Override
        public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception
        {
            // The mapper's own type factory is used when a mapper is given, so the types match the
            // mapper that reads the payload.
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            if (mapper != null) {
              typeFactory = mapper.getTypeFactory();
            }

          Class<Map> mapClass = Map.class;
          CollectionType feedListType = typeFactory.constructCollectionType(
              LinkedList.class, FeedData.class);
          MapType resultType = typeFactory.constructMapType(mapClass,
              typeFactory.uncheckedSimpleType(String.class), feedListType);

          SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
          // setDateFormat changes the passed mapper itself, so this pattern stays in effect for
          // later reads through the same mapper.
          mapper.setDateFormat(dateFormat);
          Map<String, LinkedList<FeedData>> results = mapper.readValue(payload,
              resultType);

          // If the reply lacks linked-list, feeds is null and FeedMetadata holds a null list.
          LinkedList<FeedData> feeds = results.get("linked-list");
          FeedMetadata feedMetadata = new FeedMetadata();
          feedMetadata.setFeeds(feeds);

          return (feedMetadata);
        }
    }
}
