/*
 * Drives the SDK's global tracking context against an in-process server and checks the events the
 * server receives, one test per kind of call. Each test makes calls on the context, then sent(n)
 * waits for exactly n new events past the running count in seen. Tests that call sent more than
 * once therefore read consecutive slices of the server's event list. Expected field values are
 * JSON texts written with single quotes and compared as whole strings after the quotes are
 * swapped, so key order matters. Time on page is driven by advancing Robolectric's main-looper
 * clock rather than by real waiting.
 */
package com.melvalor.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melvalor.android.Context;
import com.melvalor.android.Melvalor;
import com.melvalor.android.promote.Article;
import com.melvalor.android.promote.Category;
import com.melvalor.android.promote.Item;
import com.melvalor.android.promote.LineItem;
import com.melvalor.android.promote.Order;
import com.melvalor.android.promote.Review;
import com.melvalor.android.promote.Tag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melvalorserver.MelvalorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

/** The global context's tracking calls, made as the app makes them, checked at the server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Expected sparse item for Article a1 in single-quote form; only type and _id remain.
     */
    private static final String A1 = "{'item':{'type':'Article','_id':'a1'}}";
    private static final String LINE = "{'item':{'type':'Article','_id':'a1'},'quantity':2,'price':9.5}";
    private App app;
    private Context ctx;
    /**
     * How many server events earlier sent calls have already consumed; sent only ever adds to it.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        // The server's config sets the time-on-page timeout to 10 s, which
        // timeOnPageIsPingedWhenTheViewEnds waits for before relying on it.
        app = App.launch(new MelvalorServer(new JSONObject("{'config':{'timeOnPageTimeout':10}}")));
        ctx = Melvalor.getInstance().getGlobalContext();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The events that reached the server since the last call, which must be exactly count. */
    private List<JSONObject> sent(int count) {
        // Waits for the cumulative total, then idles 200 ms more so surplus events have time to
        // arrive and fail the exact-size check below. Example: with seen 3 and count 1 it waits
        // for 4 events, asserts exactly 4 and returns index 3 alone.
        app.awaitEvents(seen + count);
        app.idle(200);
        final List<JSONObject> events = new ArrayList<>(app.server.events);
        // The message lists every event, which shows the extras or the gaps when the count is off.
        assertEquals(events.toString(), seen + count, events.size());
        seen += count;
        // A view of the copied list, so later server events don't change it.
        return events.subList(seen - count, seen);
    }

    private static void check(JSONObject event, String action, String key, String json) throws Exception {
        assertEquals(action, event.getString("action"));
        // The field holds JSON as a string, so expected and actual are compared as text, key order
        // included.
        assertEquals(json.replace('\'', '"'), event.getString(key));
    }

    private void check(String action, String item) throws Exception {
        // Finds the event by action rather than by position and requires it to be unique, so the
        // order in which the views arrive doesn't matter.
        final List<JSONObject> events = app.server.eventsWithAction(action);
        assertEquals(1, events.size());
        check(events.get(0), action, ".item", item);
    }

    private static void clock(int seconds) {
        // Advances the main looper's clock and runs what comes due, so measured durations are
        // exact whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void viewsSendTheirEventWithTheItem() throws Exception {
        ctx.viewItem(new Article("a1"));
        ctx.viewItemDetail(new Item("Product", "p1"));
        ctx.viewCategory(new Category("c1"));
        ctx.viewTag(new Tag("color", "red"), "Look");
        // Empty id, so this view is rejected and adds neither a view nor a ping.
        ctx.viewItem(new Item("Article", ""));
        sent(8); // four views, and a ping as each of them ends
        check("View Item", A1);
        check("View Item Detail", "{'item':{'type':'Product','_id':'p1'}}");
        check("View Category", "{'category':{'type':'c','_id':'c1'}}");
        check("Look", "{'tag':{'type':'color','_id':'red'}}");
        // An alternate action name moves the default action into .itemAction.
        assertEquals("View Tag", app.server.eventsWithAction("Look").get(0).getString(".itemAction"));
    }

    @Test
    public void alternateNameReplacesTheActionOnlyWhenItDiffers() throws Exception {
        ctx.viewItem(new Article("a1"), "View Item");
        ctx.viewItemDetail(new Article("a1"), "");
        // The middle event is the ping that ends the first view.
        final List<JSONObject> events = sent(3);
        check(events.get(0), "View Item", ".item", A1);
        check(events.get(2), "View Item Detail", ".item", A1);
        // Neither a name equal to the default nor an empty name counts as an alternate, so no
        // .itemAction is written.
        assertFalse(events.get(0).has(".itemAction") || events.get(2).has(".itemAction"));
    }

    @Test
    public void timeOnPageIsPingedWhenTheViewEnds() throws Exception {
        // Polls at most 250 times with 20 ms idles until the fetched config holds 10; if it never
        // does, the loop just ends and the 10 s assertions below fail.
        for (int i = 0; i < 250 && DependencyManager.getConfig().doubleForKey("timeOnPageTimeout") != 10; i++) {
            app.idle(20); // the server's timeout replaces the default 120 s
        }
        ctx.viewItem(new Article("a1"));
        clock(7);
        ctx.viewItem(new Article("a2"));
        // The events are the a1 view, the ping ending it and the a2 view; the ping carries a1 and
        // the 7 s on the looper clock.
        final JSONObject ping = sent(3).get(1);
        assertEquals(7.0, ping.getDouble(".top"), 0);
        assertEquals(A1.replace('\'', '"'), ping.getString(".item"));
        assertFalse(ping.has("action"));
        clock(12); // past the 10 s timeout: one ping of the timeout
        assertEquals(10.0, sent(1).get(0).getDouble(".top"), 0);
        ctx.viewItem(new Article("a3"));
        clock(3);
        // Pausing the activity ends the a3 view, whose ping is the last of the three events and
        // holds the 3 s since it began; resume restores the activity before tearDown.
        app.controller.pause();
        assertEquals(3.0, sent(3).get(2).getDouble(".top"), 0);
        app.controller.resume();
    }

    @Test
    public void cartAndOrderSendTheirSparseObjects() throws Exception {
        final LineItem line = new LineItem(new Article("a1"), 2, 9.5);
        // The null line item is dropped from the sparse order below rather than invalidating it;
        // totalValue is given, not computed.
        final Order order = new Order("o1", Arrays.asList(line, null), 19.5);
        ctx.addToCart(line);
        ctx.removeFromCart(line);
        ctx.viewCart(order);
        ctx.purchase(order);
        final List<JSONObject> events = sent(4);
        check(events.get(0), "Add To Cart", ".lineItem", "{'lineItem':" + LINE + "}");
        check(events.get(1), "Remove From Cart", ".lineItem", "{'lineItem':" + LINE + "}");
        final String sparseOrder = "{'order':{'id':'o1','lineItems':[" + LINE + "],'totalValue':19.5}}";
        check(events.get(2), "View Cart", ".order", sparseOrder);
        check(events.get(3), "Purchase", ".order", sparseOrder);
    }

    @Test
    public void interactionsSendTheItemAndReview() throws Exception {
        ctx.comment(new Article("a1"));
        ctx.favorite(new Article("a1"));
        ctx.share(new Article("a1"));
        ctx.review(new Article("a1"));
        ctx.review(new Article("a1"), new Review(5, "good"));
        final List<JSONObject> events = sent(5);
        final String[] actions = {"Comment", "Favorite", "Share", "Review", "Review"};
        for (int i = 0; i < actions.length; i++) {
            check(events.get(i), actions[i], ".item", A1);
        }
        assertFalse(events.get(3).has(".review"));
        check(events.get(4), "Review", ".review", "{'rating':5,'text':'good'}");
    }

    @Test
    public void invalidObjectsSendNothing() {
        // Each call has one invalid part: a null object, a blank or empty id, a tag where an item
        // is needed, a line item without an item, or an order with a blank id or a bad line item.
        // sent(0) then idles and asserts no event arrived.
        ctx.viewItem(null);
        ctx.comment(new Item("Article", " "));
        ctx.share(null);
        ctx.review(new Tag("color", "red"), new Review(1, "no item"));
        ctx.addToCart(new LineItem(null, 1, 1));
        ctx.removeFromCart(new LineItem(new Category(""), 1, 1));
        ctx.viewCart(new Order(" ", null, 1));
        ctx.purchase(new Order("o1", Arrays.asList(new LineItem(new Article(""), 1, 1)), 1));
        sent(0);
    }

    @Test
    public void clickthroughSendsOneStatPerNotification() throws Exception {
        final Intent intent = new Intent().putExtra("evg-eid", "e1").putExtra("evg-piks", "p1").putExtra("evg-t", true);
        final Map<String, String> data = new HashMap<>(Map.of("evg-eid", "e2"));
        ctx.trackClickthrough(intent);
        // The second clickthrough of the same notification sends nothing, as does the repeat of
        // data below.
        ctx.trackClickthrough(intent);
        ctx.trackClickthrough(data);
        ctx.trackClickthrough(data);
        // No evg-eid, or an empty one, sends nothing.
        ctx.trackClickthrough(new Intent().putExtra("evg-piks", "p1"));
        ctx.trackClickthrough(new HashMap<>(Map.of("evg-eid", "")));
        final List<JSONObject> events = sent(2);
        // evg-t true marks the event with .test; the map without it leaves the field out.
        assertTrue(events.get(0).getBoolean(".test"));
        assertFalse(events.get(1).has(".test"));
        // Each stat has type c and the experience id, with piks only where the notification
        // carried it.
        assertEquals("[{'type':'c','experienceId':'e1','piks':'p1'}, {'type':'c','experienceId':'e2'}]".replace('\'', '"'),
                app.server.stats().toString());
    }
}
