package com.torvibex.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.container.catalog.DownloadBase;
import com.torvibex.container.catalog.Product;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.holders.DownloadHolder;
import com.torvibex.container.holders.LaunchHolder;
import com.torvibex.container.holders.PromoHolder;
import com.torvibex.container.holders.TagsHolder;
import com.torvibex.container.intent.Extras;
import com.torvibex.container.spell_game.SpellGameStartActivityCat;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.analytics.AppIndexing;
import com.evrivo.branding.Branding;
import com.evrivo.widget.DownloadButton;

import java.util.ArrayList;
import java.util.HashSet;

public class ProductFragment extends android.support.v4.app.k
					implements DownloadManager.TranslationListener, PurchaseManager.PurchaseListener, ProductStateManager.ProductStateListener, DownloadNotifier.DownloadEventListener, PurchaseManager2.ProductRefreshListener, PurchaseRestoreManager.PurchaseRestoreListener {

	private ActionBarActivity activity;
	private boolean purchased;
	Product product;	
	private View scrollView;	
	private View catalogView;
	private AppIndexing tracker;
	
	private void refreshDownloadState() {		
		AdBanner advert = Branding.getInstance().getAdBanner();
		if (advert != null) {
			advert.setVisible(false, scrollView);
		}		
	}
	
	@Override
	public void a(Activity activity) {
		super.a(activity);		
		this.activity = (ActionBarActivity)activity;
		this.tracker = new AppIndexing(activity);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.mproduct_view, container, false);
		this.scrollView = root.findViewById(R.id.scroll);
		return root;
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		refreshDownloadState();
	}
		
	private static Spanned formatHtml(String html, boolean bold) {
		if (bold) {
			html = "<b>" + html + "</b>";
		}
		return Html.fromHtml(html);
	}	

	public static void addShortcut(ActionBarActivity activity, Product product) {
        Bundle bundle = WordsActivity.buildArgs(product, -1, null);  
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Extras.EXTRA_SHORTCUT, true);

        Intent intentShortcut = new Intent();

        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, Branding.getInstance().getShortcutName(activity, product));
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
        		LaunchApplication.getInstance(), product.getShortcutIcon());

        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        activity.sendBroadcast(intentShortcut);
	}
	
	public static void setDescriptionText(Product product, TextView view,boolean bold ) {
	
		if (product.promoEnabled && Branding.getInstance().isPromoAllowed()) {
	    	String promo = Branding.getInstance().getPromoLabel();
	    	SpannableStringBuilder b = new SpannableStringBuilder(formatHtml(product.join("<br/>"), bold) + String.format("  %s ", promo));
	    	b.setSpan(new BackgroundColorSpan(view.getResources().getColor(R.color.action_bar_background)), b.length()-2-promo.length(), b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	b.setSpan(new ForegroundColorSpan(Color.WHITE), b.length()-1-promo.length(), b.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	if (bold) {
	    		b.setSpan(new StyleSpan(Typeface.BOLD), 0, b.length() -2 - promo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	view.setText(b);
	    } else {
	    	view.setText(formatHtml(product.join("<br/>"), bold));	    	
	    }	
	}	
	
	void bindProduct(Product product) {
		purchased = Branding.getInstance().isPurchased(product);
		this.product = product;
		if (!product.isSpellGame() && !product.isSubscription()) {
			tracker.recordAction(AppIndexing.ActionType.VIEW_DICTIONARY, product.getKey().getCode(), product.join(" ", true));
		}
		View root = x();
		scrollView.scrollTo(0, 0);
		ImageView iconView = (ImageView)root.findViewById(R.id.icon);
		int iconResource = product.getIconResource(m(), l().getPackageName());		
		iconView.setImageResource(iconResource);
		TextView nameView = (TextView)root.findViewById(R.id.name);
		setDescriptionText(product, nameView, true);
		nameView.setContentDescription(product.toString());
		TextView descriptionView = (TextView)root.findViewById(R.id.description);
		if (PurchaseType.getPurchaseType(product)!=PurchaseType.UNKNOWN && Branding.getInstance().hidesDescription()) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setText(Branding.getInstance().getDescription(product));
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
			if (ActionHelper.isEnabled(ActionHelper.ActionHandler.PRODUCT_DESCRIPTION)) {
				ActionHelper.apply(ActionHelper.ActionHandler.PRODUCT_DESCRIPTION, descriptionView, new Object[0]);
			}
		}
		refresh();
	}
		
	private final Runnable refreshTask = new Runnable() {

		private boolean isLaunchable() {
			DownloadManager.DownloadStatus dictState = DownloadManager.getInstance()
					.getDownloadState(product, product.getKey());
			boolean downloaded = dictState == DownloadManager.DownloadStatus.DOWNLOADED ||
					dictState == DownloadManager.DownloadStatus.ASSETS;
			return downloaded && l().isTaskRoot() && ProductCatalog.getInstance().isLoaded();
		}
		
			@Override
		public void run() {
				
			View v   = x();
			Resources resources = m();

			Long until = PurchaseType.getPurchaseType(product).getExpiry(product);
			if (until != null) {
				TextView view = (TextView)v.findViewById(R.id.product_available_until);
				view.setText(SyncManager.formatAvailableUntil(until));
			}			
			v.findViewById(R.id.product_available_until).setVisibility(until != null ? View.VISIBLE : View.GONE);
			boolean expired = product.isSubscription() ? !ProductCatalog.getInstance().getAccount().isActive() : product.isOwned();
			boolean showPromo = product.hasPromo();
			PromoHolder promoHolder = new PromoHolder(v.findViewById(R.id.promo));
	    	if (showPromo) {
	    		promoHolder.textView.setText(Branding.getInstance().formatPromo(resources, product.getPromo().getText()));
	    		promoHolder.container.setVisibility(View.VISIBLE);
	    	}			
			new TagsHolder(v.findViewById(R.id.tags)).bind(product);
			LaunchHolder launchHolder = new LaunchHolder(v.findViewById(R.id.launch));
			if (isLaunchable()) {
				launchHolder.buttons.showView(launchHolder.buttons.primaryButton, View.VISIBLE);
			}
			if (product.isSpellGame()) {
				//spell game product				
				launchHolder.container.findViewById(R.id.dictionary).setVisibility(View.GONE);
				DownloadHolder.getLabel(product, v);
				launchHolder.buttons.showView(launchHolder.buttons.primaryButton, View.VISIBLE);
				launchHolder.buttons.primaryButton.setText(Branding.getInstance().getLaunchButtonText(product));
				launchHolder.buttons.primaryButton.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			            LaunchApplication.getInstance().launch(product, LaunchApplication.LaunchMode.FULL, "null");
			            Intent intent = new Intent(l(), SpellGameStartActivityCat.class);
			            NavigationHelper.open(l(), intent);
					}
				});
			} else {				
				DownloadHolder downloadHolder = new DownloadHolder(launchHolder.container, (DownloadButton)launchHolder.container.findViewById(R.id.dictionary), product.getPriceLabel(false));			
				launchHolder.bindButtons(downloadHolder, DownloadHolder.getLabel(product, v), activity, product, refreshTask);			
				if (!product.isSubscription()) {
					if (expired||showPromo) {
						if (!purchased) {
							launchHolder.bindDownload(product, downloadHolder);
						}					
					} else {
						boolean canRestore = activity.getIntent().getBooleanExtra("can_restore_purchase", false);
						if (canRestore) {
							launchHolder.buttons.showView(launchHolder.buttons.restoreButton, View.VISIBLE);
						} else {	
							launchHolder.bindPurchase(activity, product);
						}
					}
				}
				if (Branding.getInstance().getVisibleScreens().contains(Branding.Screen.PRODUCT_FRGM)) {
					ViewGroup container = (ViewGroup)((ScrollView)scrollView).getChildAt(0);
					if (catalogView != null) {
						container.removeView(catalogView);
					}
					catalogView = CatalogoFragment.createInlineManageView(activity, new Runnable(){
						@Override
						public void run() {
							NavigationHelper.navigate(null, activity, NavigationTarget.MY_DICTIONARIES_MANAGE);
						}
					});
					container.addView(catalogView);
				} else {
					ViewGroup container = (ViewGroup)((ScrollView)scrollView).getChildAt(0);
					if (catalogView != null) {
						container.removeView(catalogView);
					}
				}
			}
		}
		
	};	

	void refresh() {
		refreshTask.run();
	}

	void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseManager purchaseManager = PurchaseManager.getInstance();
		purchaseManager.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void a(android.os.Bundle savedInstanceState) {
		super.a(savedInstanceState);		
	}
	
	@Override
	public void e() {
		super.e();
		refreshDownloadState();		
		ProductStateManager.getInstance().addListener(this);
		PurchaseManager2.getInstance().addListener(this);
		PurchaseManager.getInstance().addListener(this);
		DownloadNotifier.getInstance().addListener(this);
		PurchaseRestoreManager.getInstance().addListener(this);
		DownloadManager.getInstance().addListener(this);
		tracker.connect();
	}	
	
	@Override
	public void f() {
		super.f();
		tracker.disconnect();
		ProductStateManager.getInstance().removeListener(this);
		PurchaseManager2.getInstance().removeListener(this);
		PurchaseManager.getInstance().removeListener(this);
		DownloadNotifier.getInstance().removeListener(this);
		PurchaseRestoreManager.getInstance().removeListener(this);
		DownloadManager.getInstance().removeListener(this);
	}	
	
	@Override
	public void z() {
		super.z();
		ProductLauncher.reset();
	};
	
	@Override
	public void onDownloadChanged(DownloadJob job, DownloadListener.DownloadState change) {
		if (l() == null) {
			return;
		}
		refresh();
		if (change == DownloadListener.DownloadState.STATE) {
			String message = null;
			final Product product = (Product)job.request.extras.get("product");
			switch (job.state) {
			case CONNECTING:
			case DOWNLOADING :
				refresh();
				return;
			case PAUSED:
			case CANCELED:				
				return;
			case SUCCESSFULL:
				if (((DownloadBase)job.request.extras.get("base")).getType()==DownloadBase.Type.DICT) {
					DownloadManager.DownloadStatus state = DownloadManager.getInstance().getDownloadState(product, product.getKey());
					if (state == DownloadManager.DownloadStatus.DOWNLOADED && ProductLauncher.canLaunch(product)){					
						ProductLauncher.launch(activity, product, state);
					}
				}
				break;
			case TOO_MANY_REDIRECTS:
			case HTTP_CANNOT_RESUME:
			case HTTP_CODE_all_UNHANDLED_OTHER:
			case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
			case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
			case HTTP_CODE_503_UNAVAILABLE:
			case HTTP_CODE_500_INTERNAL_ERROR:
				message = a(R.string.cant_download_base_try_later);
				break;
			case FILE_ERROR:
				message = a(R.string.cant_download_base_fs_error);
                break;
            case NETWORK_UNAVAILABLE:
			case HTTP_DATA_ERROR:
				message = a(R.string.cant_download_base_check_network);
				break;
			case STORAGE_INSUFFICIENT_SPACE:
				message = a(R.string.cant_download_base_ext_storage_insufficient_space);
				break;
			case UNKNOWN_ERROR:
				message = a(R.string.cant_download_base);
				break;

			default:
				throw new IllegalArgumentException();
			}
			
			if (u()) {
				DownloadManager.getInstance().remove(job.request);
				ProductLauncher.reset();
			}
			
			if (message != null && job.isActive()) {
				CatalogoFragment.DownloadErrorDialog.show(l(), product, message);
			}
		}
	}	
	
	@Override
	public void y() {
		super.y();
		refresh();
	}

	@Override
	public void onCatalogChanged() {
		refresh();
	}

	@Override
	public void onProductUpdated(String productKey) {
		refresh();
	}	

	@Override
	public void onProductChanged(Product product) {
		refresh();		
	}	

	@Override
	public void onRefreshRequested() {
		refresh();
	}	

	@Override
	public void onProductsChanged(HashSet<Product> downloads, ArrayList<Product> conversions) {
		if (product.isSubscription() || downloads.contains(product) ||
				conversions.contains(product)) {
			refresh();
		}
	}	

	@Override
	public void A() {
		super.A();
		PurchaseManager.getInstance().cancelPurchase();		
	};
	
	@Override
	public void onPurchaseFinished(boolean success) {
		activity.setResult(42);
		refresh();
	}
		

}
