/*
 * Shows a showcase's title, body, optional image and up to three buttons in a transparent
 * full-screen dialog. Its content comes either from a ShowcaseContentHandler given directly or
 * from the handler of a TriggerItem. onCreateView picks the prompt or default layout by the
 * handler's style, fills the views, wires the buttons and starts the entry animation once. A
 * button press records which navigation item, if any, to follow and then plays the exit animation,
 * which ends by dismissing. onDismiss removes the trigger item, clears the app-wide active
 * showcase handler and only then runs the recorded navigation.
 */
package com.lanmetra.widgets.showcase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.trigger.TriggerItem;
import com.lanmetra.widgets.KitButton;
import com.lanmetra.widgets.TransparentDialog;

import app.structure.AnimRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The ShowcaseDialogFragment is used to present ShowcaseContentHandler content to the user
 */
public class ShowcaseDialogFragment extends DialogFragment {
	/**
	 * The button that closed the dialog; dismissWithAction maps PRIMARY and SECONDARY to the
	 * handler's items 0 and 1, and NONE navigates nowhere.
	 */
	public enum ButtonAction {
		NONE,
		PRIMARY,
		SECONDARY,
	}

	/**
	 * show animated entry
	 */
	private void showAnimated() {
		final ViewGroup content = (ViewGroup)rootView.findViewById(IdRes.showcase_content);
		if (content != null) {
			// The root stays hidden until the idle callback below makes it visible, so the content
			// is not drawn before its entry animation begins.
			rootView.setVisibility(View.INVISIBLE);

			final WeakReference<ShowcaseDialogFragment> fragmentRef = new WeakReference<>(this);
			context.getMainLooper();
			// Runs once when the current thread's message queue goes idle, because returning false
			// removes the handler. The fragment is reached through a weak reference so the queued
			// callback does not hold it, and the callback does nothing if the fragment has been
			// collected.
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				public boolean queueIdle() {
					ShowcaseDialogFragment instance = fragmentRef.get();
					if (instance == null) {
						return false;
					}

					instance.rootView.setVisibility(View.VISIBLE);

					Animation animation = AnimationUtils.loadAnimation(instance.getActivity(), AnimRes.showcase_content_enter);
					// The animation starts 33 * 3 = 99 ms after the current animation time.
					animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33 * 3);

					// LayoutAnimationController takes the stagger between children as a fraction
					// of the animation duration; for example, a 330 ms animation gives 33 / 330 =
					// 0.1.
					float delay = 33 / (float)animation.getDuration();
					instance.animationController = new LayoutAnimationController(animation, delay);
					content.setLayoutAnimation(instance.animationController);
					content.startLayoutAnimation();

					ShowcaseHaloView halo = (ShowcaseHaloView)instance.rootView.findViewById(IdRes.halo);
					if (halo != null) {
						// A showcase built from a handler (a prompt) has no trigger target.
						halo.targetViewRect = instance.item != null ? instance.item.targetViewRect : null;
						halo.animateIn();
					}

					return false;
				}
			});
		}
	}

	/**
	 * dismiss animated exit
	 */
	private void dismissAnimated() {
		// The exit is also staged on the next idle pass and looks up content through getView().
		final ViewGroup content = (ViewGroup)getView().findViewById(IdRes.showcase_content);
		if (content != null) {
			context.getMainLooper();
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				public boolean queueIdle() {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimRes.showcase_content_exit);
					// Fill-after keeps the children in their final state until the dialog is gone,
					// instead of letting them return to their start.
					animation.setFillAfter(true);
					animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33);

					float delay = 33 / (float)animation.getDuration();
					animationController = new LayoutAnimationController(animation, delay);
					// Reverse order makes the last child leave first.
					animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);
					content.clearAnimation();
					content.setLayoutAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// dismiss is posted to a later idle pass, so it runs after this
							// animation callback has returned.
							context.getMainLooper();
							Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
								public boolean queueIdle() {
									dismiss();
									return false;
								}
							});
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

					ShowcaseHaloView halo = (ShowcaseHaloView)getView().findViewById(IdRes.halo);
					if (halo != null) {
						halo.animateOut();
					}

					content.setLayoutAnimation(animationController);
					content.startLayoutAnimation();

					return false;
				}
			});
		}
	}

	/**
	 * initializeDefaultButton sets up the button that dismisses without an action
	 */
	private void initializeDefaultButton() {
		KitButton button = (KitButton)rootView.findViewById(IdRes.button);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithAction(ButtonAction.NONE);
				}
			});
		}
	}

	/**
	 * initializePrimaryButton sets up the button for the first navigation item
	 */
	private void initializePrimaryButton() {
		boolean isVisible = false;
		ShowcaseContentHandler handler = getHandler();

		Button view = (Button)rootView.findViewById(IdRes.button_primary);
		// handler is dereferenced without a null check here; this is safe to reach only because
		// onCreateView returns before the buttons are set up when there is no handler. The button
		// needs at least one item, and otherwise setVisible below hides it.
		if (view != null && handler.items != null && handler.items.size() > 0) {
			isVisible = true;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithAction(ButtonAction.PRIMARY);
				}
			});

			String name = handler.items.get(0).getName();
			view.setText(name);
			view.setContentDescription(name);

			int color = ColorUtils.parseColor(handler.displayOptions != null ? handler.displayOptions.getPalette("brand").primary : null);
			// The brand color is kept only when it parses to a non-zero value that contrasts with white (-1);
			// anything else falls back to the fixed dark gray.
			if (color == 0 || !ColorUtils.isContrasting(color, -1)) {
				color = ColorUtils.parseColor("#323233");
			}

			ViewUtils.setBackgroundTint(view, color);		}

		ViewUtils.setVisible(view, isVisible);
	}

	/**
	 * initializeSecondaryButton sets up the button for the second navigation item
	 */
	private void initializeSecondaryButton() {
		boolean isVisible = false;
		ShowcaseContentHandler handler = getHandler();

		Button view = (Button)rootView.findViewById(IdRes.button_secondary);
		// Needs at least two items, the same condition that makes getStyle return PROMPT, so this
		// button only appears when the prompt layout was chosen.
		if (view != null && handler.items != null && handler.items.size() > 1) {
			isVisible = true;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithAction(ButtonAction.SECONDARY);
				}
			});

			String name = handler.items.get(1).getName();
			view.setText(name);
			view.setContentDescription(name);
		}

		ViewUtils.setVisible(view, isVisible);
	}

	/**
	 * dismissWithAction dismisses the ShowcaseDialogFragment with animation
	 * @param action ButtonAction action to take after dispatching the dismiss action
	 */
	private void dismissWithAction(ButtonAction action) {
		// Once the exit has begun, further taps do nothing, so the first button pressed decides
		// the navigation item.
		if (!isExitAnimationStarted) {
			ShowcaseContentHandler handler = getHandler();
			if (handler != null && handler.items != null) {
				int actionIndex = -1;
				if (action == ButtonAction.PRIMARY) {
					actionIndex = 0;
				} else if (action == ButtonAction.SECONDARY) {
					actionIndex = 1;
				}
				// For example, SECONDARY gives index 1, which is kept only when items has two or
				// more entries; NONE leaves -1, so pendingNavigationItem stays unset.
				if (actionIndex >= 0 && handler.items.size() > actionIndex) {
					pendingNavigationItem = handler.items.get(actionIndex);
				}
			}

			dismissAnimated();
			isExitAnimationStarted = true;
		}
	}

	public static final String TAG = "ShowcaseDialog";

	private LayoutAnimationController animationController = null;
	private Context context = null;
	/**
	 * item is the trigger source of the content and of the halo target; handler is a direct
	 * content source, which getHandler prefers over the item's.
	 */
	private TriggerItem item = null;
	private ShowcaseContentHandler handler = null;
	/**
	 * Keeps the entry animation from running again when the retained instance has its view created
	 * anew.
	 */
	private boolean isEntryAnimationStarted = false;
	private boolean isExitAnimationStarted = false;
	/**
	 * The navigation chosen by a button, run from onDismiss once the dialog has closed.
	 */
	private NavigationItem pendingNavigationItem = null;
	private ViewGroup rootView = null;

	/**
	 * Creates a new instance of the ShowcaseDialogFragment
	 */
	public ShowcaseDialogFragment() {
		super();
		// context, item and handler are set only through constructors and not saved to a bundle;
		// retaining the instance keeps them across configuration changes.
		setRetainInstance(true);
	}

	/**
	 * Creates a new instance of the ShowcaseDialogFragment with the given Context and Item
	 * @param context Context to use for presenting the ShowcaseDialogFragment
	 * @param item TriggerItem to use for the content presented in the ShowcaseDialogFragment
	 */
	public ShowcaseDialogFragment(Context context, TriggerItem item) {
		super();
		setRetainInstance(true);
		this.context = context;
		this.item = item;
	}

	/**
	 * Creates a new instance of the ShowcaseDialogFragment with the given Context and ShowcaseContentHandler
	 * @param context Context to use for presenting the ShowcaseDialogFragment
	 * @param handler ShowcaseContentHandler to use for the content presented in the ShowcaseDialogFragment
	 */
	public ShowcaseDialogFragment(Context context, ShowcaseContentHandler handler) {
		super();
		setRetainInstance(true);
		this.context = context;
		this.handler = handler;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With neither content source, for example after the no-argument constructor, the dialog
		// closes at once.
		if (item == null && handler == null) {
			dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TransparentDialog dialog = new TransparentDialog(getActivity(), true);
		return dialog;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ShowcaseContentHandler handler = getHandler();
		int layoutId = LayoutRes.showcase;
		// A handler with two or more navigation items selects the prompt layout.
		if (handler != null && handler.getStyle() == ShowcaseContentHandler.ShowcaseStyle.PROMPT) {
			layoutId = LayoutRes.prompt;
		}

		rootView = (ViewGroup)ViewUtils.inflate(layoutId, null, getActivity());
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// With no handler, only the bare layout is returned, with no text, button wiring or entry
		// animation.
		if (handler == null) {
			return rootView;
		}

		if (layoutId == LayoutRes.prompt) {
			View card = rootView.findViewById(IdRes.card);
			if (card != null) {
				card.setClipToOutline(false);
			}
		}

		ViewUtils.setText(rootView, IdRes.title, handler.title, true);
		ViewUtils.setText(rootView, IdRes.body, handler.body, true);

		ImageView imageView = (ImageView)rootView.findViewById(IdRes.image);
		if (imageView != null) {
			imageView.setImageBitmap(handler.bitmap);
		}

		View imageContainer = rootView.findViewById(IdRes.image_container);
		// When the layout has no separate container, the image view itself is used, so the image
		// area is hidden whenever no bitmap was loaded.
		if (imageContainer == null) {
			imageContainer = rootView.findViewById(IdRes.image);
		}
		ViewUtils.setVisible(imageContainer, handler.bitmap != null);

		ShowcaseHaloView halo = (ShowcaseHaloView)rootView.findViewById(IdRes.halo);
		// Runs only when the view is restored from saved state for a trigger item. The halo's
		// target rectangle is refreshed once the item's target view is ready again, since the
		// entry animation that set it first does not run again.
		if (savedInstanceState != null && item != null && halo != null) {
			final WeakReference<ShowcaseDialogFragment> fragmentRef = new WeakReference<>(this);
			item.setActionForOnPreparedTargetView(getActivity(), new TriggerItem.ReadyCallback() {
				@Override
				public void onReady() {
					ShowcaseDialogFragment fragment = fragmentRef.get();
					if (fragment == null) {
						return;
					}

					ShowcaseHaloView halo = (ShowcaseHaloView)fragment.rootView.findViewById(IdRes.halo);
					if (halo != null) {
						halo.targetViewRect = fragment.item.targetViewRect;
						halo.invalidate();
					}
				}
			});
		}

		initializeDefaultButton();
		initializePrimaryButton();
		initializeSecondaryButton();

		if (!isEntryAnimationStarted) {
			isEntryAnimationStarted = true;
			showAnimated();
		}

		return rootView;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The button listeners are removed and every reference field is cleared when the fragment
		// is finally destroyed.
		if (rootView != null) {
			View view = rootView.findViewById(IdRes.button);
			if (view != null) {
				view.setOnClickListener(null);
			}
			view = rootView.findViewById(IdRes.button_primary);
			if (view != null) {
				view.setOnClickListener(null);
			}
			view = rootView.findViewById(IdRes.button_secondary);
			if (view != null) {
				view.setOnClickListener(null);
			}
		}

		animationController = null;
		context = null;
		item = null;
		handler = null;
		pendingNavigationItem = null;
		rootView = null;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
	    // For a retained instance, clearing the dismiss message keeps the teardown of the dialog
	    // with its view from reporting a dismiss, so onDismiss does not run on a configuration
	    // change.
	    if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
	    super.onDestroyView();
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Removes the trigger item from the current instance's trigger manager and clears the
		// active showcase that ShowcaseContentHandler.loadData registered on the root instance.
		if (item != null) {
			ApplicationInstance.getCurrentInstance().getTriggerManager().removeItem(item);
		}

		ApplicationInstance.getRootInstance().activeShowcaseHandler = null;

		// Navigation runs only after the dialog has been dismissed. The item is then cleared, so a
		// second onDismiss does not navigate twice.
		if (pendingNavigationItem != null) {
			NavigationHandler handler = pendingNavigationItem.getNavigationHandler();
			if (handler != null) {
				handler.navigate(getContext());
			}

			pendingNavigationItem = null;
		}
	}

	/**
	 * Shows the dialog by adding it in a fragment transaction of the context's activity.
	 */
	public void show() {
		// Nothing is shown when the context is not a FragmentActivity, for example an application
		// context.
		if (context instanceof FragmentActivity) {
			FragmentTransaction ftx = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
			ftx.add(this, TAG);
	        ftx.commit();
		}
	}

	/**
	 * getHandler returns the ShowcaseContentHandler or null if there is none
	 * @return ShowcaseContentHandler of the ShowcaseDialogFragment or null
	 */
	public ShowcaseContentHandler getHandler() {
		ShowcaseContentHandler handler = this.handler;
		// A handler passed in directly takes priority. Otherwise the trigger item's handler is
		// cast, so a trigger item's handler must be a ShowcaseContentHandler.
		if (handler == null && item != null) {
			handler = (ShowcaseContentHandler)item.getHandler();
		}
		return handler;
	}
}
