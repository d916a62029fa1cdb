/*
 * Requests article data from the WSArticle.json service and turns the JSON reply into an
 * ArticlesMetadata that holds a list of ArticleData. One factory asks for articles without
 * contents, and the other asks for contents filtered by an optional article id. When details are
 * given, both build the URL from the document's URL. ArticleHandler does the parsing because the
 * reply comes in two shapes, a wrapped list or a single wrapped article, and both end up as a
 * list.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.miradex.android.util.StringUtils;
import com.texterity.cms.data.ArticleData;
import com.texterity.webreader.view.data.response.ArticlesMetadata;
import com.texterity.webreader.view.data.response.DocumentMetadata;
import com.texterity.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

public class WSArticleOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String             TAG = "ArticleOperation";

    private static final String             SERVICE_FILE = "WSArticle.json";
    private static final String             FEED_FILE = "WSFeed.json";
    @SuppressWarnings("rawtypes")
    private static final Class              METADATA_CLASS = ArticlesMetadata.class;

    public WSArticleOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        DocumentMetadata details)
    {
        super(
              service,
              5);
        handler = new ArticleHandler(delegate);
    }

    public static WSArticleOperation createArticleOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        DocumentMetadata details)
    {
        WSArticleOperation operation = new WSArticleOperation(context, service, delegate, details);
        Map<String, String> params = operation.getParamMap();
        // includeContents=false goes into the map, but the map reaches the URL only when details
        // are present. Without details the call passes no map at all.
        params.put("includeContents", "false");
        if (details != null)
        {
            operation.url = operation.createServiceUrl(context, SERVICE_FILE, details.getUrl(), params);
        }
        else
        {
            operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, null);
        }
        return (operation);
    }

    public static WSArticleOperation createArticleContentOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        DocumentMetadata details,
        String articleId,
        boolean staleCache)
    {
        WSArticleOperation operation = new WSArticleOperation(context, service, delegate, details);
        Map<String, String> params = operation.getParamMap();
        // A null articleId leaves the id out instead of sending an empty value.
        if (articleId != null)
        {
            params.put("articleId", articleId);
        }

        if (details != null)
        {
            operation.url = operation.createServiceUrl(context, SERVICE_FILE, details.getUrl(), params);
        }
        else
        {
            // Without details the URL has no document part but still carries any articleId.
            operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, params);
        }
        // staleCache=true turns the secure flag off, and false turns it on.
        operation.setSecure(!staleCache);
        return (operation);
    }

    /**
     * Builds the articles list itself instead of letting the base class map the payload straight
     * onto ArticlesMetadata.
     */
    static class ArticleHandler extends JSONServiceHandler
    {
        public ArticleHandler(ServiceDelegate delegate)
        {
            super(
                  delegate,
                  METADATA_CLASS);
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        public WSBase populatePayload(
            String payload,
            ObjectMapper mapper)
            throws Exception
        {
            LinkedList<ArticleData> articles = null;

            // The mapper's own type factory is used when a mapper is given, so the constructed
            // types belong to the mapper that reads the payload.
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            if (mapper != null)
            {
                typeFactory = mapper.getTypeFactory();
            }

            // A reply that starts with {"linked-list" is an object whose linked-list key holds an
            // array of articles. It is read as Map<String, LinkedList<ArticleData>>, and that list
            // is used as it is.
            if (payload.startsWith("{\"linked-list\""))
            {
                Class<Map> mapClass = Map.class;
                CollectionType articleListType = typeFactory.constructCollectionType(LinkedList.class, ArticleData.class);
                MapType resultType = typeFactory.constructMapType(mapClass, typeFactory.uncheckedSimpleType(String.class), articleListType);
                Map<String, LinkedList<ArticleData>> results = mapper.readValue(payload, resultType);
                articles = results.get("linked-list");
            }
            else
            {
                // Any other reply is an object that holds one article under ArticleData, such as
                // {"ArticleData":{...}}. That article is wrapped in a new one-element list, and
                // the list stays empty when the key is missing.
                Class<Map> mapClass = Map.class;
                JavaType articleType = typeFactory.constructType(ArticleData.class);
                MapType resultType = typeFactory.constructMapType(mapClass, typeFactory.uncheckedSimpleType(String.class), articleType);
                Map<String, ArticleData> results = mapper.readValue(payload, resultType);
                articles = new LinkedList<ArticleData>();
                ArticleData article = results.get("ArticleData");
                if (article != null)
                {
                    if (article.getArticleBody() != null)
                    {
                        // Only the single-article path repairs the body's character encoding.
                        // Bodies in the list path pass through unchanged.
                        article.setArticleBody(StringUtils.fixCharEncoding(article.getArticleBody()));
                    }
                    articles.add(article);
                }
            }

            ArticlesMetadata metadata = new ArticlesMetadata();

            metadata.setArticles(articles);
            return (metadata);
        }
    }
}
