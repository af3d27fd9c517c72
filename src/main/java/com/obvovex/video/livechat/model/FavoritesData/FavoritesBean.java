/*
 * Holds one page's entries as the list the parser fills; the getter hands out that same list, so
 * changes to it reach the bean.
 */
package com.obvovex.video.livechat.model.FavoritesData;

import java.util.List;

/**
 * One page of the Messages tab (Jackson 1.x target).
 */
public class FavoritesBean {
    private List<FavoritesDatum> messages;

    public List<FavoritesDatum> getMessages() {
        return messages;
    }

    public void setMessages(List<FavoritesDatum> messages) {
        this.messages = messages;
    }
}
