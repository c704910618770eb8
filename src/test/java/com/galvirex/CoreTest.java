/*
 * Covers the event service, path lookup and conversion in the JSON wrapper, and the merging of
 * layer options from JSON parameters. Event names match regardless of case, and listeners may
 * carry an id that is used for targeted firing and removal. An exception thrown by one handler
 * must not keep the other handlers from running.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.LayerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Builds a handler that logs name:context, so the assertions see which listener ran and with
     * what context; a missing context shows up as null.
     */
    private static EventService.EventHandler record(final List<Object> calls, final String name) {
        return new EventService.EventHandler() {
            @Override
            public void call(Object context) {
                calls.add(name + ":" + context);
            }
        };
    }

    @Test
    public void eventServiceFiresToAllOrOneAndRemoves() {
        EventService events = new EventService();
        List<Object> calls = new ArrayList<Object>();
        // The first listener receives a returned id; the second is registered under the explicit
        // id b.
        String a = events.addEventListener("LayerDidChange", record(calls, "a"));
        events.addEventListener("layerdidchange", "b", record(calls, "b"));

        // Names that differ only in case reach the same listeners.
        events.fireEvent("LAYERDIDCHANGE", "x");
        assertEquals(2, calls.size());
        assertTrue(calls.contains("a:x") && calls.contains("b:x"));

        calls.clear();
        // Firing with an id reaches only the listener registered under that id.
        events.fireEvent("layerDidChange", "b", "y");
        assertEquals(List.of("b:y"), calls);

        calls.clear();
        events.removeEventListenerById(a);
        events.fireEvent("layerdidchange");
        assertEquals(List.of("b:null"), calls);

        calls.clear();
        // Removing by name with a null handler drops every listener left on that event.
        events.removeEventListener("LayerDidChange", null);
        events.fireEvent("layerdidchange");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aFailingHandlerDoesNotStopTheOthers() {
        EventService events = new EventService();
        List<Object> calls = new ArrayList<Object>();
        // Listener 1 throws, yet firing still reaches listener 2.
        events.addEventListener("e", "1", new EventService.EventHandler() {
            @Override
            public void call(Object context) {
                throw new IllegalStateException("fails");
            }
        });
        events.addEventListener("e", "2", record(calls, "ok"));
        events.fireEvent("e", 1);
        assertEquals(List.of("ok:1"), calls);
    }

    @Test
    public void jsonPathsDefaultsAndLiteralDottedKeys() {
        // A dotted key is taken as a literal key when one exists, here a.b, and otherwise as a
        // path, such as b.c inside a.
        AGJsonObject json = new AGJsonObject("{\"a\":{\"b\":{\"c\":3}},\"a.b\":\"literal\",\"n\":null,\"s\":\"7\"}");
        assertEquals("literal", json.getString("a.b"));
        assertEquals(Integer.valueOf(3), json.getObject("a").getInteger("b.c"));
        // The string "7" converts to the Integer 7.
        assertEquals(Integer.valueOf(7), json.getInteger("s"));
        assertEquals("d", json.getString("missing.path", "d"));
        // A JSON null is treated as missing, so the default true comes back.
        assertEquals(Boolean.TRUE, json.getBoolean("n", true));
        // isNull is true for a path that does not exist and false for the literal key a.b.
        assertTrue(json.isNull("a.missing"));
        // A number beyond the range of long is kept exactly as a BigInteger.
        assertEquals(new BigInteger("10000000000000000000"), new AGJsonObject("{\"n\":10000000000000000000}").getBigInteger("n"));
        assertFalse(json.isNull("a.b"));
    }

    @Test
    public void toMapNestsObjectsAndNulls() {
        // toMap turns nested objects into nested maps and keeps keys whose JSON value is null,
        // mapping them to null.
        Map map = new AGJsonObject("{\"left\":{\"id\":\"menu\"},\"none\":null,\"n\":1}").toMap();
        assertEquals("menu", ((Map) map.get("left")).get("id"));
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        assertEquals(1, map.get("n"));
    }

    @Test
    public void layerOptionsUpdateMergesParameters() {
        // pushAnimation and pushAnimationDuration go to the in-animation options, which become
        // enabled; the hides flags are read as booleans.
        LayerOptions options = new LayerOptions().update(new AGJsonObject(
                "{\"parameters\":{\"pushAnimation\":\"fade\",\"pushAnimationDuration\":0.5,\"hidesTabBar\":true,\"hidesNavigationBar\":false}}"));
        assertEquals("fade", options.getInAnimationOptions().getAnimation());
        assertEquals(0.5, options.getInAnimationOptions().getDuration(), 0);
        assertTrue(options.getInAnimationOptions().isEnabled());
        assertEquals(Boolean.TRUE, options.getHidesTabBar());
        assertFalse(options.getHidesNavigationBar());

        // A second update that sets only disableAnimation turns the animation off but keeps the
        // earlier animation name and hidesTabBar, so updates merge instead of replacing.
        options.update(new AGJsonObject("{\"parameters\":{\"disableAnimation\":true}}"));
        assertFalse(options.getInAnimationOptions().isEnabled());
        assertEquals("fade", options.getInAnimationOptions().getAnimation());
        assertEquals(Boolean.TRUE, options.getHidesTabBar());
    }
}
