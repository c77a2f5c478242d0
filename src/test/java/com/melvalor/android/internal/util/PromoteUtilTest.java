/*
 * Tests the promote-object helpers on JSON built from single-quote text: which objects count as
 * present and valid, and how item, line item and order objects are cut down to their sparse
 * fields. assertJson compares serialized text, so the expected key order, type before _id, is part
 * of what is checked.
 */
package com.melvalor.android.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Validation and sparsification of the promote objects' JSON; JSON written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class PromoteUtilTest {
    private static final String LINE = "{'item':{'type':'Book','_id':'b1'},'quantity':2,'price':1.5}";

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    private static void assertJson(String expected, JSONObject actual) throws Exception {
        assertEquals(json(expected).toString(), actual.toString());
    }

    @Test
    public void requiredObjectsAndStringFields() throws Exception {
        final JSONObject json = json("{'item':{'type':'Book','_id':'b1'},'tag':'t','category':{'type':' ','_id':'c1'},"
                + "'order':{'type':'Book','_id':5},'lineItem':{'type':null,'_id':'l1'}}");
        // A key counts as present only when it holds an object: tag is a string and review is
        // absent, so both are missing.
        assertFalse(PromoteUtil.isRequiredObjectMissing(json, "item"));
        assertTrue(PromoteUtil.isRequiredObjectMissing(json, "tag"));
        assertTrue(PromoteUtil.isRequiredObjectMissing(json, "review"));
        assertTrue(PromoteUtil.itemHasRequiredStringFields(json, "item"));
        // Each is invalid for a different reason: a string value, an absent key, a blank type, a
        // numeric _id and a null type.
        for (String invalid : new String[] {"tag", "review", "category", "order", "lineItem"}) {
            assertFalse(invalid, PromoteUtil.itemHasRequiredStringFields(json, invalid));
        }
    }

    @Test
    public void sparseItemKeepsTypeAndIdUnderTheFirstValidKey() throws Exception {
        // item wins over the equally valid tag, and only type and _id are kept, in that order,
        // whatever the input order.
        assertJson("{'item':{'type':'Book','_id':'b1'}}",
                PromoteUtil.sparsifyItem(json("{'item':{'_id':'b1','name':'x','type':'Book'},'tag':{'type':'t','_id':'t1'}}")));
        // An item without _id is passed over for the next valid key.
        assertJson("{'category':{'type':'c','_id':'c1'}}",
                PromoteUtil.sparsifyItem(json("{'item':{'type':'Book'},'category':{'type':'c','_id':'c1','x':1}}")));
        assertJson("{'tag':{'type':'t','_id':'t1'}}", PromoteUtil.sparsifyItem(json("{'tag':{'type':'t','_id':'t1'}}")));
        // review is not among the keys tried, so with the item invalid the result is null.
        assertNull(PromoteUtil.sparsifyItem(json("{'item':{'type':'Book','_id':''},'review':{'type':'r','_id':'r1'}}")));
    }

    @Test
    public void sparseLineItemKeepsItemQuantityAndPrice() throws Exception {
        assertJson("{'lineItem':" + LINE + "}", PromoteUtil.sparsifyLineItem(
                json("{'lineItem':{'note':'n','item':{'type':'Book','_id':'b1','name':'x'},'quantity':2,'price':1.5}}")));
        // quantity and price are optional; absent ones are left out, not filled with defaults.
        assertJson("{'lineItem':{'item':{'type':'Book','_id':'b1'}}}",
                PromoteUtil.sparsifyLineItem(json("{'lineItem':{'item':{'type':'Book','_id':'b1'}}}")));
        // An invalid nested item, or no lineItem key at all, gives null.
        assertNull(PromoteUtil.sparsifyLineItem(json("{'lineItem':{'item':{'type':'Book'},'quantity':1}}")));
        assertNull(PromoteUtil.sparsifyLineItem(json("{'item':{'type':'Book','_id':'b1'}}")));
    }

    @Test
    public void sparseOrderHasSparseLineItemsOrIsNull() throws Exception {
        final JSONObject order = json("{'order':{'id':'o1','lineItems':[{'item':{'type':'Book','_id':'b1','x':1},"
                + "'quantity':2,'price':1.5}],'totalValue':3}}");
        final String original = order.toString();
        assertJson("{'order':{'id':'o1','lineItems':[" + LINE + "],'totalValue':3}}", PromoteUtil.sparsifyLineItemsInOrder(order));
        // The input order is left untouched; the result is a new object.
        assertEquals(original, order.toString());
        // A missing lineItems becomes an empty array, and a missing totalValue stays missing.
        assertJson("{'order':{'id':'o1','lineItems':[]}}", PromoteUtil.sparsifyLineItemsInOrder(json("{'order':{'id':'o1'}}")));
        // One bad entry, whether an invalid object or a non-object, nulls the whole order.
        assertNull(PromoteUtil.sparsifyLineItemsInOrder(json("{'order':{'id':'o1','lineItems':[" + LINE + ",{'quantity':1}]}}")));
        assertNull(PromoteUtil.sparsifyLineItemsInOrder(json("{'order':{'id':'o1','lineItems':[" + LINE + ",'x']}}")));
        // A numeric id or a missing order key also gives null.
        assertNull(PromoteUtil.sparsifyLineItemsInOrder(json("{'order':{'id':7,'lineItems':[]}}")));
        assertNull(PromoteUtil.sparsifyLineItemsInOrder(json("{'lineItems':[]}")));
    }
}
