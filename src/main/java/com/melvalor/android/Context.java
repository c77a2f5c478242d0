/*
 * Declares the events an app records on a tracking context: cart additions, removals and views,
 * purchases, item, item-detail, category and tag views, comments, favorites, shares and reviews of
 * items, named actions, and the impression, clickthrough and dismissal of a delivered campaign. It
 * also declares isActive and the registration of a campaign handler for a named target.
 */
package com.melvalor.android;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.melvalor.android.promote.Category;
import com.melvalor.android.promote.Item;
import com.melvalor.android.promote.LineItem;
import com.melvalor.android.promote.Order;
import com.melvalor.android.promote.Review;
import com.melvalor.android.promote.Tag;

import java.util.Map;

/**
 * A tracking context: what the app tracks through it is sent with the context's id, and campaigns
 * answering those events are handed to the handlers set on it.
 */
public interface Context {
    void addToCart(LineItem lineItem);

    void comment(Item item);

    void favorite(Item item);

    boolean isActive();

    void purchase(Order order);

    void removeFromCart(LineItem lineItem);

    void review(Item item);

    void review(Item item, @Nullable Review review);

    /**
     * One handler per target string, and null is accepted in place of a handler.
     */
    void setCampaignHandler(@Nullable CampaignHandler handler, String target);

    void share(Item item);

    void trackAction(String action);

    /**
     * A clickthrough can be reported from a notification's Intent, from a Campaign handed to a
     * handler, or from a notification's data map; the intent and the map may be null.
     */
    void trackClickthrough(@Nullable Intent notificationIntent);

    void trackClickthrough(Campaign campaign);

    void trackClickthrough(@Nullable Map<String, String> notificationData);

    void trackDismissal(Campaign campaign);

    void trackImpression(Campaign campaign);

    void viewCart(Order order);

    /**
     * Each view method takes a nullable subject, and its overload adds an optional alternate
     * tracking name.
     */
    void viewCategory(@Nullable Category category);

    void viewCategory(@Nullable Category category, @Nullable String alternateTrackingName);

    void viewItem(@Nullable Item item);

    void viewItem(@Nullable Item item, @Nullable String alternateTrackingName);

    void viewItemDetail(@Nullable Item item);

    void viewItemDetail(@Nullable Item item, @Nullable String alternateTrackingName);

    void viewTag(@Nullable Tag tag);

    void viewTag(@Nullable Tag tag, @Nullable String alternateTrackingName);
}
