/*
 * Callbacks for image loads, reporting success or failure with the requested URL and the target
 * view.
 */
package com.miradex.android.service;

import com.miradex.android.widgets.WSImageView;

public interface ImageServiceDelegate {
    public void didFailLoadingImage             (String imageUrl, WSImageView wsImageView);
    public void didFinishLoadingImage           (String imageUrl, WSImageView wsImageView);
}
