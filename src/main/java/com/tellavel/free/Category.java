package com.tellavel.free;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live or movie category of the panel, read once from its JSON object.
 */
public class Category {

    private int categoryId;
    private String categoryName = "";

    public Category(JSONObject data) {
        try {
            categoryId = data.getInt("category_id");
            categoryName = data.getString("category_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
