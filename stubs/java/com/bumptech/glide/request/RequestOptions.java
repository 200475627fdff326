// Stand-in for Glide's com.bumptech.glide.request.RequestOptions: load settings made apart from a
// request and applied to it with RequestBuilder.apply().
package com.bumptech.glide.request;

public class RequestOptions extends BaseRequestOptions<RequestOptions> {
}
