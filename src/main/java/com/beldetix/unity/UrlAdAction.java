package com.beldetix.unity;

// The JSON payload of an ad action view message, read with Gson.
public class UrlAdAction {
    public String action;
    public String url;
    public String app_id;
}
