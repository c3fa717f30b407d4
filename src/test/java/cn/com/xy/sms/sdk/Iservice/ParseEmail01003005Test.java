/*
 * Checks the email-parsing rule that ParseEmail01003005.getRecerJson returns. The first test
 * checks the rule's fixed fields and that a second call returns the same String instance. The
 * second test walks the whole JSON tree and compiles every regex in it. It then picks nodes by the
 * key of one of their capture parts and runs sample texts through the joined patterns. The helpers
 * feed each other: collect gathers the nodes, nodeWithPart picks one, parts orders its pieces and
 * captures matches them.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ParseEmail01003005Test {

    @Test
    public void getRecerJsonReturnsTheRuleAndCachesIt() {
        String text = ParseEmail01003005.getRecerJson();
        JSONObject rule = new JSONObject(text);
        assertEquals("01003005", rule.getString("id"));
        assertEquals("[\"webmaster@icbc.com.cn\"]", rule.getJSONArray("owners").toString());
        assertTrue(rule.getJSONObject("types").has("bank_cardbill_bankname"));
        JSONArray matchs = rule.getJSONArray("matchs");
        assertEquals(1, matchs.length());
        assertEquals("30161636", matchs.getJSONObject(0).getString("id"));
        assertEquals("对账单|对账单", rule.getString("inKeywordString"));
        // assertSame compares references, so equal text built anew on each call would fail here.
        assertSame(text, ParseEmail01003005.getRecerJson());
    }

    @Test
    public void regexesCompileAndMatchTheCommentedExamples() {
        List<JSONObject> nodes = new ArrayList<JSONObject>();
        collect(new JSONObject(ParseEmail01003005.getRecerJson()), nodes);
        for (JSONObject node : nodes) {
            if (node.has("regex")) {
                // Compiling every regex up front makes a malformed pattern fail the test even
                // where no sample text below reaches it.
                Pattern.compile(node.getString("regex"));
            }
        }

        // time_bill_end must also be a keyed part of the node found by time_bill_start; captures
        // only maps keys from that node's own parts, so a key from another node would come back
        // null.
        Map<String, String> period = captures(nodeWithPart(nodes, "time_bill_start"),
                "账单周期2016/05/01—2016/05/31");
        assertEquals("2016/05/01", period.get("time_bill_start"));
        assertEquals("2016/05/31", period.get("time_bill_end"));

        Map<String, String> card = captures(nodeWithPart(nodes, "cardnum"), "****1234(X)");
        assertEquals("****1234", card.get("cardnum"));
        assertEquals("X", card.get("cardname"));

        String money = nodeWithPart(nodes, "curmoney1").getString("regex");
        // matches() needs the whole string to match, unlike the find() used in captures.
        assertTrue(Pattern.compile(money).matcher("-12,345.67").matches());
    }

    /** Adds every object in the tree below value, value included, to nodes. */
    private static void collect(Object value, List<JSONObject> nodes) {
        // Strings, numbers and other scalars are skipped; objects are added depth-first, each
        // before its children.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            nodes.add(object);
            for (String key : object.keySet()) {
                collect(object.get(key), nodes);
            }
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                collect(item, nodes);
            }
        }
    }

    /** Returns the first node that has regexNodes and whose own key, or one of theirs, is key. */
    private static JSONObject nodeWithPart(List<JSONObject> nodes, String key) {
        for (JSONObject node : nodes) {
            // A node without regexNodes is never returned, even if its own key matches.
            if (node.has("regexNodes")) {
                for (JSONObject part : parts(node)) {
                    if (key.equals(part.optString("key"))) {
                        return node;
                    }
                }
            }
        }
        throw new AssertionError("no node captures " + key);
    }

    /** The node itself followed by its regexNodes, in order. */
    private static List<JSONObject> parts(JSONObject node) {
        List<JSONObject> parts = new ArrayList<JSONObject>();
        parts.add(node);
        for (Object part : node.getJSONArray("regexNodes")) {
            parts.add((JSONObject) part);
        }
        return parts;
    }

    /**
     * Joins the node's regex with those of its regexNodes, finds it in text and returns, for each
     * keyed part, the first group of that part.
     */
    private static Map<String, String> captures(JSONObject node, String text) {
        StringBuilder joined = new StringBuilder();
        Map<String, Integer> groups = new HashMap<String, Integer>();
        int groupCount = 0;
        for (JSONObject part : parts(node)) {
            String regex = part.getString("regex");
            if (part.has("key")) {
                // A keyed part maps to the first group its own regex opens, which is the number of
                // groups in all earlier parts plus one. For example, if the node regex has 2
                // groups, a keyed first regexNode maps to group 3.
                groups.put(part.getString("key"), groupCount + 1);
            }
            // groupCount depends only on the pattern, so matching against an empty string is
            // enough to read it.
            groupCount += Pattern.compile(regex).matcher("").groupCount();
            joined.append(regex);
        }
        Matcher matcher = Pattern.compile(joined.toString()).matcher(text);
        // The joined regex is the failure message. find() accepts a match anywhere in the text.
        assertTrue(joined.toString(), matcher.find());
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, Integer> group : groups.entrySet()) {
            // The value is null when the group takes no part in the match.
            values.put(group.getKey(), matcher.group(group.getValue()));
        }
        return values;
    }
}
