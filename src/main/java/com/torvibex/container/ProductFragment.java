/*
 * Renders one product: its icon, its name with an optional promo label, its description and a
 * launch block whose open, purchase, restore and download buttons depend on download, purchase and
 * subscription state. bindProduct stores the product and fills the static parts. refresh() runs
 * refreshTask, which rebuilds the dynamic parts from the current state. The task reads the product
 * field, so bindProduct must have run first. onStart registers the fragment with six singleton
 * managers, and every callback they send ends in refresh(); onStop removes them again. Download
 * events can also start a product that ProductLauncher is waiting for, or show an error dialog.
 */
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
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.holders.DownloadButtonHolder;
import com.torvibex.container.holders.LaunchBlock;
import com.torvibex.container.holders.PromoHolder;
import com.torvibex.container.holders.TagsHolder;
import com.torvibex.container.intent.Extras;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.analytics.AppIndexing;
import com.evrivo.branding.Branding;
import com.evrivo.widget.DownloadButton;

import java.util.ArrayList;
import java.util.HashSet;

public class ProductFragment extends android.support.v4.app.Fragment
					implements DownloadManager.Listener, PurchaseManager.PurchaseListener, PriceUpdater.Listener, UpdateNotifier.Listener, PurchaseManager2.ProductRefreshListener, PurchaseChecker.Listener {

	/**
	 * Cast in onAttach, so the host must be an ActionBarActivity or attaching throws
	 * ClassCastException.
	 */
	private ActionBarActivity activity;
	/**
	 * True when Branding treats the bound product as a brand product; such products never get the
	 * open binding in refreshTask.
	 */
	private boolean purchased;
	Product2 product;	
	private View scrollView;	
	private View inlineManageView;
	private AppIndexing tracker;
	
	/**
	 * Called from both onViewCreated and onStart, so the banner is applied to the scroll view
	 * again whenever the fragment restarts.
	 */
	private void setupBanner() {		
		AdBanner advert = Branding.getInstance().getAdBanner();
		if (advert != null) {
			advert.apply(false, scrollView);
		}		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		this.activity = (ActionBarActivity)activity;
		this.tracker = new AppIndexing(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.mproduct_view, container, false);
		this.scrollView = root.findViewById(R.id.scroll);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupBanner();
	}
		
	private static Spanned formatHtml(String html, boolean bold) {
		if (bold) {
			html = "<b>" + html + "</b>";
		}
		return Html.fromHtml(html);
	}	

	/**
	 * The shortcut relaunches this app's own launch intent with WordsActivity arguments for the
	 * product and the shortcut flag, in a cleared new task. The request is sent as a broadcast to
	 * the launcher.
	 */
	public static void addShortcut(ActionBarActivity activity, Product2 product) {
        Bundle bundle = WordsActivity.buildArgs(product, -1, null);  
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Extras.EXTRA_SHORTCUT, true);

        Intent intentShortcut = new Intent();

        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, Branding.getInstance().getShortcutName(activity, product));
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
        		LaunchApplication.getInstance(), product.getIconRes());

        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        activity.sendBroadcast(intentShortcut);
	}
	
	/**
	 * Concatenating the Spanned result with a String keeps only its text, so bold is applied again
	 * below with a StyleSpan. For "Spanish" with promo "NEW", the text is "Spanish  NEW " (length
	 * 13). The background covers 8 to 13 (" NEW "), white text covers 9 to 12 ("NEW") and bold
	 * covers 0 to 8.
	 */
	public static void setDescriptionText(Product2 product, TextView view,boolean bold ) {
	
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
	
	/**
	 * Must run after onCreateView because it uses getView() and scrollView; it ends with
	 * refresh(), which draws the state-dependent parts.
	 */
	void bindProduct(Product2 product) {
		purchased = Branding.getInstance().isBrandProduct(product);
		this.product = product;
		// Spell games and subscriptions are not recorded as dictionary views.
		if (!product.isSpellGame() && !product.isSubscription()) {
			tracker.recordAction(AppIndexing.ActionType.VIEW_DICTIONARY, product.getDownload(false).getCode(), product.join(" ", true));
		}
		View root = getView();
		// Resets the scroll position so a newly bound product starts at the top.
		scrollView.scrollTo(0, 0);
		ImageView iconView = (ImageView)root.findViewById(R.id.icon);
		int iconResource = product.getIconResource(getResources(), getActivity().getPackageName());		
		iconView.setImageResource(iconResource);
		TextView nameView = (TextView)root.findViewById(R.id.name);
		setDescriptionText(product, nameView, true);
		nameView.setContentDescription(product.toString());
		TextView descriptionView = (TextView)root.findViewById(R.id.description);
		// The description is hidden only when the product has a known purchase type and Branding
		// hides descriptions; otherwise its links are made clickable.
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

		// Requires the dictionary download to be DOWNLOADED or ASSETS, the host to be its task's
		// root and the catalog to have products.
		private boolean isLaunchable() {
			DownloadManager.DownloadState dictState = DownloadManager.getInstance()
					.getDownloadState(product, product.getDownload(false));
			boolean downloaded = dictState == DownloadManager.DownloadState.DOWNLOADED ||
					dictState == DownloadManager.DownloadState.ASSETS;
			return downloaded && getActivity().isTaskRoot() && ProductCatalog.getInstance().hasProducts();
		}
		
			@Override
		public void run() {
				
			// The holders below are created fresh on every run and wrap views that already exist,
			// so repeated refreshes work on the same widgets.
			View v   = getView();
			Resources resources = getResources();

			// A non-null expiration date fills and shows the "available until" row; a null one
			// hides it.
			Long until = PurchaseType.getPurchaseType(product).getExpirationDate(product);
			if (until != null) {
				TextView view = (TextView)v.findViewById(R.id.product_available_until);
				view.setText(SyncManager.formatAvailableUntil(until));
			}			
			v.findViewById(R.id.product_available_until).setVisibility(until != null ? View.VISIBLE : View.GONE);
			// For subscriptions this is true when the account is inactive; for other products it
			// is product.isPurchased().
			boolean expired = product.isSubscription() ? !ProductCatalog.getInstance().getAccount().isActive() : product.isPurchased();
			boolean showPromo = product.hasPromo();
			PromoHolder promoHolder = new PromoHolder(v.findViewById(R.id.promo));
	    	if (showPromo) {
	    		promoHolder.title.setText(Branding.getInstance().formatPromo(resources, product.getPromo().getCode()));
	    		promoHolder.root.setVisibility(View.VISIBLE);
	    	}			
			new TagsHolder(v.findViewById(R.id.tags)).bind(product);
			LaunchBlock launchHolder = new LaunchBlock(v.findViewById(R.id.launch));
			if (isLaunchable()) {
				launchHolder.openAction.setVisibility(launchHolder.openAction.button, View.VISIBLE);
			}
			// The spell game branch always shows the open button, with Branding's label, and hides
			// the dictionary download button.
			if (product.isSpellGame()) {
				//spell game product				
				launchHolder.root.findViewById(R.id.dictionary).setVisibility(View.GONE);
				DownloadButtonHolder.createAll(product, v);
				launchHolder.openAction.setVisibility(launchHolder.openAction.button, View.VISIBLE);
				launchHolder.openAction.button.setText(Branding.getInstance().getOpenButtonText(product));
				launchHolder.openAction.button.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			            LaunchApplication.setCurrentProduct(product);
			            // the spelling game's screen is not part of this app: the drawer's target opens nothing
			            NavigationHelper.navigate(null, getActivity(), NavigationTarget.SPELLING_GAME);
					}
				});
			} else {				
				DownloadButtonHolder downloadHolder = new DownloadButtonHolder(launchHolder.root, (DownloadButton)launchHolder.root.findViewById(R.id.dictionary), product.getDownload(false));			
				// refreshTask is passed in so the download holders can trigger this same redraw.
				launchHolder.bindDownloads(downloadHolder, DownloadButtonHolder.createAll(product, v), activity, product, refreshTask);			
				if (!product.isSubscription()) {
					// Expired or promo products get the open action unless they are brand
					// products. Otherwise the restore button is shown when the intent sets
					// "can_restore_purchase", or else a purchase button; subscriptions get
					// neither.
					if (expired||showPromo) {
						if (!purchased) {
							launchHolder.bindOpen(product, downloadHolder);
						}					
					} else {
						boolean canRestore = activity.getIntent().getBooleanExtra("can_restore_purchase", false);
						if (canRestore) {
							launchHolder.openAction.setVisibility(launchHolder.openAction.restoreButton, View.VISIBLE);
						} else {	
							launchHolder.bindPurchase(activity, product);
						}
					}
				}
				if (Branding.getInstance().getInlineManageScreens().contains(Branding.Placement.PRODUCT_FRGM)) {
					ViewGroup container = (ViewGroup)((ScrollView)scrollView).getChildAt(0);
					// The previous inline view is removed before a new one is added, so repeated
					// refreshes do not stack copies.
					if (inlineManageView != null) {
						container.removeView(inlineManageView);
					}
					inlineManageView = CatalogoFragment.createInlineManageView(activity, new Runnable(){
						@Override
						public void run() {
							NavigationHelper.navigate(null, activity, NavigationTarget.MY_DICTIONARIES_MANAGE);
						}
					});
					container.addView(inlineManageView);
				} else {
					// When Branding does not list this placement, any inline view left from an
					// earlier refresh is taken out.
					ViewGroup container = (ViewGroup)((ScrollView)scrollView).getChildAt(0);
					if (inlineManageView != null) {
						container.removeView(inlineManageView);
					}
				}
			}
		}
		
	};	

	void refresh() {
		refreshTask.run();
	}

	/**
	 * Passes the result with the host activity to PurchaseManager, which handles the purchase
	 * flow's result.
	 */
	void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseManager purchaseManager = PurchaseManager.getInstance();
		purchaseManager.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setupBanner();		
		// These registrations pair with the removals in onStop, so callbacks and their refreshes
		// reach the fragment only while it is started.
		PriceUpdater.getInstance().addListener(this);
		PurchaseManager2.getInstance().addListener(this);
		PurchaseManager.getInstance().addListener(this);
		UpdateNotifier.getInstance().addListener(this);
		PurchaseChecker.getInstance().addListener(this);
		DownloadManager.getInstance().addListener(this);
		tracker.connect();
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		tracker.disconnect();
		PriceUpdater.getInstance().removeListener(this);
		PurchaseManager2.getInstance().removeListener(this);
		PurchaseManager.getInstance().removeListener(this);
		UpdateNotifier.getInstance().removeListener(this);
		PurchaseChecker.getInstance().removeListener(this);
		DownloadManager.getInstance().removeListener(this);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending product launch so that a download finishing in the background does not
		// open the product.
		ProductLauncher.clear();
	};
	
	@Override
	public void onDownloadEvent(DownloadJob job, DownloadListener.DownloadState change) {
		// Events can arrive after detaching; refresh would then have no activity or view to work
		// on.
		if (getActivity() == null) {
			return;
		}
		refresh();
		if (change == DownloadListener.DownloadState.STATE) {
			String message = null;
			// The product comes from the job's extras and may differ from the product shown here.
			final Product2 product = (Product2)job.request.extras.get("product");
			switch (job.status) {
			case CONNECTING:
			case DOWNLOADING :
				refresh();
				return;
			// Paused and canceled jobs return before onJobFinished, so they are not reported as
			// finished.
			case PAUSED:
			case CANCELED:				
				return;
			case SUCCESSFULL:
				// Only a dictionary base that is now DOWNLOADED starts the product, and only if
				// ProductLauncher is waiting for it.
				if (((DownloadBase)job.request.extras.get("base")).getType()==DownloadBase.Type.DICT) {
					DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, product.getDownload(false));
					if (state == DownloadManager.DownloadState.DOWNLOADED && ProductLauncher.isWaitingFor(product)){					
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
				message = getString(R.string.cant_download_base_try_later);
				break;
			case FILE_ERROR:
				message = getString(R.string.cant_download_base_fs_error);
                break;
            case NETWORK_UNAVAILABLE:
			case HTTP_DATA_ERROR:
				message = getString(R.string.cant_download_base_check_network);
				break;
			case STORAGE_INSUFFICIENT_SPACE:
				message = getString(R.string.cant_download_base_ext_storage_insufficient_space);
				break;
			case UNKNOWN_ERROR:
				message = getString(R.string.cant_download_base);
				break;

			// Any status not listed above throws rather than being ignored.
			default:
				throw new IllegalArgumentException();
			}
			
			// Reached only for successful or failed jobs. The job is marked finished and the
			// pending launch cleared only while the fragment is still added.
			if (isAdded()) {
				DownloadManager.getInstance().onJobFinished(job.request);
				ProductLauncher.clear();
			}
			
			// Error dialogs appear only for failures whose job asks to notify; success leaves
			// message null.
			if (message != null && job.shouldNotify()) {
				CatalogoFragment.DownloadErrorDialog.showFor(getActivity(), product, message);
			}
		}
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDataChanged() {
		refresh();
	}

	@Override
	public void onStatusChanged(String productKey) {
		refresh();
	}	

	@Override
	public void onPurchaseChanged(Product2 product) {
		refresh();		
	}	

	@Override
	public void onStateChanged() {
		refresh();
	}	

	@Override
	public void onProductsChanged(HashSet<Product2> downloads, ArrayList<Product2> conversions) {
		// Subscriptions always refresh; other products refresh only if they appear in either
		// changed set.
		if (product.isSubscription() || downloads.contains(product) ||
				conversions.contains(product)) {
			refresh();
		}
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any purchase still in progress when the fragment is destroyed.
		PurchaseManager.getInstance().cancelPurchase();		
	};
	
	@Override
	public void onPurchasesUpdated(boolean success) {
		// Sets result code 42 on the host activity whether or not the update succeeded.
		activity.setResult(42);
		refresh();
	}
		

}
