// Stands in for the Tuya SDK's product bean.
package com.tuya.smart.sdk.bean;

public class ProductBean {
    public String category;

    public String getCategory() {
        return category;
    }
}
