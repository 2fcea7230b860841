// Stand-in for the ImageSpark image loader (com.skripiio.imagespark): hears how each image load ended.
package com.skripiio.imagespark;

public interface ImageLoaderListener {

	public void onImageLoaded(int pStateLevel);

	public void onImageLoadFailed(int pStateLevel);
}
