/*
 * Runs the feed, article, document and advertisement operations against the server's data through
 * AppHost.run and checks the parsed replies. It then feeds raw JSON to the article and feed
 * handlers directly. One recorder serves each test, so run is given a running total of events, and
 * results are read by index in run order.
 */
package com.miradex.android.service.operations.json;

import static com.miradex.android.AppHost.run;
import static com.miradex.android.AppHost.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miradex.android.AppHost.Recorder;
import com.miradex.android.TexterityApplication;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.util.StringUtils;
import com.texterity.cms.data.ArticleData;
import com.texterity.cms.data.FeedData;
import com.texterity.webreader.view.data.DocumentDetails;
import com.texterity.webreader.view.data.response.AdvertisementMetadata;
import com.texterity.webreader.view.data.response.ArticlesMetadata;
import com.texterity.webreader.view.data.response.DocumentMetadata;
import com.texterity.webreader.view.data.response.FeedMetadata;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentOperationsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void feedsComeWithTheirDatesAndHonourTheBatchSize() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        // Batch size 2 yields two feeds and the plain form three, both reported with service id 3.
        run(service, recorder, WSFeedOperation.createFeedOperationWithBatchSize(context, service, recorder, 2), 1);
        run(service, recorder, WSFeedOperation.createFeedOperation(context, service, recorder), 2);
        assertEquals(Arrays.asList("finish 3", "finish 3"), recorder.events);
        LinkedList<FeedData> feeds = ((FeedMetadata) recorder.results.get(0)).getFeeds();
        assertEquals(2, feeds.size());
        assertEquals("Editor's Picks", feeds.get(0).getTitle());
        // The pattern's S reads the one-digit fraction as milliseconds, so .5 means 5 ms, and the
        // feed date must equal that instant exactly.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse("2026-12-02 09:15:30.5"), feeds.get(1).getDate());
        assertEquals(3, ((FeedMetadata) recorder.results.get(1)).getFeeds().size());
    }

    @Test
    public void articlesOfACollectionDocumentAndOneArticleWithItsBody() throws Exception {
        TexterityService service = startedService();
        // The article operations take a document of the fetched collection.
        DocumentMetadata document = ((TexterityApplication) context).getCollection().getDocuments().get(0);
        Recorder recorder = new Recorder();
        run(service, recorder, WSArticleOperation.createArticleOperation(context, service, recorder, document), 1);
        run(service, recorder, WSArticleOperation.createArticleContentOperation(context, service, recorder, document, "a1", false), 2);
        // w1 is not an article of the document, yet the operation still finishes, with an empty
        // list.
        run(service, recorder, WSArticleOperation.createArticleContentOperation(context, service, recorder, document, "w1", false), 3);
        assertEquals(Arrays.asList("finish 5", "finish 5", "finish 5"), recorder.events);
        LinkedList<ArticleData> list = ((ArticlesMetadata) recorder.results.get(0)).getArticles();
        assertEquals(Arrays.asList("a1", "a2"), Arrays.asList(list.get(0).getArticleId(), list.get(1).getArticleId()));
        // The list form leaves bodies null; only the content operation fills them.
        assertNull(list.get(0).getArticleBody());
        ArticleData article = ((ArticlesMetadata) recorder.results.get(1)).getArticles().getFirst();
        // The body keeps the typographic apostrophe and accented letter the reply carries.
        assertEquals("<p>It\u2019s time to sow the caf\u00e9 beans.</p>", article.getArticleBody());
        assertEquals(Collections.emptyList(), ((ArticlesMetadata) recorder.results.get(2)).getArticles());
    }

    @Test
    public void documentDetailsOfTheDocumentAskedFor() throws Exception {
        TexterityService service = startedService();
        // The details must belong to the second document, not the first.
        String docUrl = ((TexterityApplication) context).getCollection().getDocuments().get(1).getUrl();
        Recorder recorder = new Recorder();
        run(service, recorder, WSDocumentOperation.createDocumentOperation(context, service, recorder, docUrl, null), 1);
        DocumentDetails details = (DocumentDetails) recorder.results.get(0);
        assertEquals("Winter 2026", details.getTitle());
        assertEquals(docUrl, details.getUrl());
    }

    @Test
    public void eachAdvertisementFormGetsItsOwnSetAndSponsoredOnesRefreshTheCache() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        // The plain form returns the cover image, the all form three advertisements and the
        // sponsored form the sponsor image; every reply has service id 1.
        run(service, recorder, WSAdvertisementOperation.createAdvertisementOperation(context, service, recorder), 1);
        run(service, recorder, WSAdvertisementOperation.createAllAdvertisementOperation(context, service, recorder), 2);
        run(service, recorder, WSAdvertisementOperation.createSponsoredAdvertisementOperation(context, service, recorder), 3);
        // Waiting for five events after the third run's three means the two sponsored runs give
        // three results in all, at indexes 2 to 4, each holding the sponsor image.
        run(service, recorder, WSAdvertisementOperation.createSponsoredAdvertisementOperation(context, service, recorder), 5);
        assertEquals(Collections.nCopies(5, "finish 1"), recorder.events);
        assertEquals(Arrays.asList("images/cover.png"), ((AdvertisementMetadata) recorder.results.get(0)).getAdvertisements());
        assertEquals(3, ((AdvertisementMetadata) recorder.results.get(1)).getAdvertisements().size());
        for (int i = 2; i < 5; i++) {
            assertEquals(Arrays.asList("images/sponsor.png"), ((AdvertisementMetadata) recorder.results.get(i)).getAdvertisements());
        }
    }

    @Test
    public void handlersReadBothArticleShapesAMissingKeyAndTheFeedDatePattern() throws Exception {
        // populatePayload is called directly with the shared JSONServiceHandler mapper, bypassing
        // the service.
        WSArticleOperation.ArticleHandler articles = new WSArticleOperation.ArticleHandler(null);
        // The linked-list array form; its body comes back unchanged, not re-encoded.
        ArticlesMetadata list = (ArticlesMetadata) articles.populatePayload(
                "{\"linked-list\":[{\"articleId\":\"x\",\"articleBody\":\"cafÃ©\"}]}", JSONServiceHandler.mapper);
        assertEquals("cafÃ©", list.getArticles().get(0).getArticleBody());
        // The single-object form under ArticleData gives a one-element list.
        ArticlesMetadata one = (ArticlesMetadata) articles.populatePayload(
                "{\"ArticleData\":{\"articleId\":\"x\",\"articleBody\":\"caf\u00e9\"}}", JSONServiceHandler.mapper);
        assertEquals("caf\u00e9", one.getArticles().get(0).getArticleBody());
        // An unknown key gives an empty article list, whereas the feed handler below gives null
        // feeds for one.
        assertTrue(((ArticlesMetadata) articles.populatePayload("{\"other\":{}}", JSONServiceHandler.mapper)).getArticles().isEmpty());
        // fixCharEncoding leaves already well-formed accented text as it is.
        assertEquals("caf\u00e9 \u2019", StringUtils.fixCharEncoding("caf\u00e9 \u2019"));
        WSFeedOperation.FeedHandler feeds = new WSFeedOperation.FeedHandler(null);
        assertNull(((FeedMetadata) feeds.populatePayload("{\"other\":[]}", JSONServiceHandler.mapper)).getFeeds());
        try {
            // A date with T and Z is off the feed pattern, so mapping throws JsonMappingException.
            // The AssertionError is not of that type, so it is not caught.
            feeds.populatePayload("{\"linked-list\":[{\"date\":\"2026-12-01T08:30:00Z\"}]}", JSONServiceHandler.mapper);
            throw new AssertionError("a date off the pattern was read");
        } catch (com.fasterxml.jackson.databind.JsonMappingException expected) {
        }
    }
}
