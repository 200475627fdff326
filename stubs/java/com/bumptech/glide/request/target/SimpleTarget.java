// Stand-in for Glide's com.bumptech.glide.request.target.SimpleTarget: a target that receives the
// resource at its original size, for code that uses it itself rather than in a view.
package com.bumptech.glide.request.target;

public abstract class SimpleTarget<Z> extends BaseTarget<Z> {
}
