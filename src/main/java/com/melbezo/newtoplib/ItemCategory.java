package com.melbezo.newtoplib;

public class ItemCategory {

    private String CategoryId;
    private String CategoryName;
    private String Type;
    private String Token1;

    public String getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(String categoryId) {
        this.CategoryId = categoryId;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String categoryName) {
        this.CategoryName = categoryName;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        this.Type = type;
    }

    public String getToken1() {
        return Token1;
    }

    public void setToken1(String token1) {
        this.Token1 = token1;
    }
}
