/*
 * Sets up the shared Universal Image Loader once when the process starts, with a 2 MB in-memory
 * LRU cache and a 20 MB LRU disk cache. The disk cache is kept in a public field so other screens
 * can check whether an image file is already stored.
 */
package com.renneno.main;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class AppApplication extends Application {

	public LruDiskCache diskCache=null;

	public void onCreate() {
		super.onCreate();
		initLogic();
	};

	private void initLogic() {
		initImageLoader();
	}

	// 必须在应用启动就要初始化
	private void initImageLoader() {
		File cacheDir = StorageUtils.getCacheDirectory(this);
		File file_dir = new File(cacheDir.getAbsolutePath() + File.separator + "51ms" + File.separator);
		try {
			// 20*1024*1024 = 20971520 bytes. If this throws, diskCache stays null and the image
			// loader is never initialised.
			diskCache=new LruDiskCache(file_dir, new HashCodeFileNameGenerator(),20*1024*1024);
			// LIFO means the most recently requested image is loaded first.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
			.memoryCacheSize(2 * 1024 * 1024)
			.diskCache(diskCache)
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();
			ImageLoader.getInstance().init(config);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
