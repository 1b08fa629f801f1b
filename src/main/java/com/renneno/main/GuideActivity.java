/*
 * Shows swipeable guide pages, then hands over to WebViewActivity. On the first launch it shows
 * three bundled images. Later it builds one page per entry in the "data" extra, loading each "pic"
 * URL through the shared image loader. The last page gets a visible button that opens
 * WebViewActivity and finishes this screen. It then records in the "isfirst" preferences that the
 * guide was seen, and which version and time were shown, for MainActivity's next request.
 */
package com.renneno.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneno.kl.R;
import com.renneno.adapter.GuideViewPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuideActivity extends Activity {
	
	private List<View> views;
	private GuideViewPagerAdapter adapter;
	private ViewPager viewPager;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		// initView must run first, because initLogic calls setAdapter on viewPager.
		initView();
		initLogic();
	}

	
	private void initView() {
		viewPager=(ViewPager) findViewById(R.id.viewPager);
		
	}
	
	private void initLogic() {
		ImageLoader imageLoader=ImageLoader.getInstance();
		DisplayImageOptions options=new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true).build();
		intent = getIntent();
		// MainActivity builds this as one map per guide entry, with title, pic, url and open_type
		// keys. It is null when this screen is started without the extra, as on the first-launch
		// path.
		@SuppressWarnings("unchecked")
		List<Map<String,String>> list = (List<Map<String,String>>) intent.getSerializableExtra("data");
		SharedPreferences sp=getSharedPreferences("isfirst", MODE_PRIVATE);
		// Defaults to true until initLogic has run to the end once and written false.
		boolean isFirst=sp.getBoolean("isFirst", true);
		views = new ArrayList<View>();
		View guide_view1=LayoutInflater.from(this).inflate(R.layout.item_guide_viewpager, null);
		View guide_view2=LayoutInflater.from(this).inflate(R.layout.item_guide_viewpager, null);
		View guide_view3=LayoutInflater.from(this).inflate(R.layout.item_guide_viewpager, null);
		ImageView img1=(ImageView) guide_view1.findViewById(R.id.item_img);
		views.add(guide_view1);
		ImageView img2=(ImageView) guide_view2.findViewById(R.id.item_img);
		views.add(guide_view2);
		ImageView img3=(ImageView) guide_view3.findViewById(R.id.item_img);
 		final TextView item_btn= (TextView) guide_view3.findViewById(R.id.item_btn);
		item_btn.setVisibility(View.VISIBLE);
		item_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GuideActivity.this, WebViewActivity.class);
				startActivity(intent);
				finish();
			}
		});
		views.add(guide_view3);
		if(isFirst){
			img1.setBackgroundResource(R.drawable.guide1);
			img2.setBackgroundResource(R.drawable.guide2);
			img3.setBackgroundResource(R.drawable.guide3);
		}else {
			// If this is not the first launch and the list is null or empty, the three default
			// pages stay, but no image is set on them here.
			if(list != null && list.size() != 0){
				// Drops the three default pages so that the list alone sets the page count; for
				// example, two entries give two pages.
				views.clear();
				for(int i =0;i < list.size();i++) {
					View temp_view=LayoutInflater.from(this).inflate(R.layout.item_guide_viewpager, null);
					final ImageView img=(ImageView) temp_view.findViewById(R.id.item_img);
					// Loading is asynchronous, so the background may be set after the page is
					// already visible.
					imageLoader.loadImage(list.get(i).get("pic"), options, new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
							Drawable drawable=new BitmapDrawable(null, loadedImage);
							img.setBackground(drawable);
						}
					});
					// Only the last entry's page gets the button; with a single entry, that page
					// has it.
					if(i ==  list.size() - 1){
						final TextView temp_btn= (TextView) temp_view.findViewById(R.id.item_btn);
						temp_btn.setVisibility(View.VISIBLE);
						temp_btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(GuideActivity.this, WebViewActivity.class);
								startActivity(intent);
								finish();
							}
						});
					}
					views.add(temp_view);
				}
			}
		}

		adapter=new GuideViewPagerAdapter(this,views);
		viewPager.setAdapter(adapter);
		// Copies now_guide and now_ctime, which MainActivity saved on an update, into
		// original_guide and original_time, which are sent in the next entry request. For example,
		// now_guide "3" becomes original_guide "3".
		sp.edit().putBoolean("isFirst", false).commit();
		sp.edit().putString("original_guide", sp.getString("now_guide", "0")).commit();
		sp.edit().putString("original_time", sp.getString("now_ctime", "")).commit();
	}
}
