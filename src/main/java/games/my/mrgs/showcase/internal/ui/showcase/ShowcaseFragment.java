/*
 * Shows the showcase as a horizontal, page-snapping carousel with a close button, an optional
 * header and a scroll bar, and forwards lifecycle events and user actions to its presenter. The
 * presenter arrives through setPresenter before the view is created. onViewCreated then sets up
 * the header, list, tablet indicator and back handling, and asks the presenter to load. A
 * placeholder adapter fills the list until showContent swaps in the loaded one. Empty and failed
 * loads appear as non-cancelable dialogs whose buttons retry or close, and closing finishes the
 * host activity through dismiss.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.ui.view.BoundsOffsetDecoration;
import games.my.mrgs.showcase.internal.ui.view.HorizontalSpacingDecoration;
import games.my.mrgs.showcase.internal.ui.view.MRGSScrollBarView;
import games.my.mrgs.showcase.internal.utils.UiUtils;
import games.my.mrgs.utils.MRGSStringUtils;

public class ShowcaseFragment extends Fragment implements Contract.View {
    /**
     * Tag under which the host activity replaces the fragment.
     */
    public static final String TAG = "ShowcaseFragment";

    private RecyclerView recyclerView;
    private MRGSScrollBarView scrollBarView;
    /**
     * Set by the presenter's constructor; every use is null-guarded because the field stays null
     * until then.
     */
    private Contract.Presenter presenter;

    public static ShowcaseFragment newInstance() {
        return new ShowcaseFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks the fragment manager to keep this instance, with its presenter reference, when the
        // host activity is recreated.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup container,
                                          @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_showcase, container, false);
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        scrollBarView = view.findViewById(R.id.scroll_bar);

        view.findViewById(R.id.close_button).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.onClose();
                }
            }
        });

        // Order matters: the snap helper captures the current presenter, the scroll bar is
        // attached before setupIndicatorView may reveal it, and loading starts only once the list
        // can receive showContent.
        setupShowcaseConfig(view);
        setupRecyclerView();
        setupIndicatorView();
        setupOnBackPressed();

        if (presenter != null) {
            presenter.loadContent();
        }
    }

    private void setupShowcaseConfig(@NonNull android.view.View view) {
        // With no presenter or config, the header keeps the layout's defaults.
        if (presenter == null) return;

        ShowcaseConfig showcaseConfig = presenter.getShowCaseConfig();
        if (showcaseConfig == null) return;

        final android.view.View logoGroup = view.findViewById(R.id.logo_group);
        if (showcaseConfig.shouldHideHeader()) {
            UiUtils.hideIf(true, logoGroup);
        } else {
            setupShowcaseHeader(logoGroup, showcaseConfig);
        }
    }

    private void setupShowcaseHeader(@NonNull android.view.View logoGroup,
                                     @NonNull ShowcaseConfig showcaseConfig) {
        // Without an image URL, the default text and image header remain. With a URL, both
        // defaults are hidden, and the custom image appears only if a bitmap is already available,
        // so a URL without a bitmap leaves the header empty.
        if (MRGSStringUtils.isEmpty(showcaseConfig.getImgUrl())) return;

        android.view.View titleText = logoGroup.findViewById(R.id.logo_text_title);
        titleText.setVisibility(android.view.View.GONE);

        android.view.View titleImageDefault = logoGroup.findViewById(R.id.logo_image_default);
        titleImageDefault.setVisibility(android.view.View.GONE);

        Bitmap bitmap = presenter.getTitleBitmap();
        if (bitmap != null) {
            ImageView titleImage = logoGroup.findViewById(R.id.logo_image_custom);
            titleImage.setVisibility(android.view.View.VISIBLE);
            titleImage.setImageBitmap(bitmap);
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // With the animator removed, item changes, including the swap from placeholder to loaded
        // adapter, appear without animation.
        recyclerView.setItemAnimator(null);

        // The snap helper reports settled fling targets to the presenter, which records
        // impressions from them.
        SnapHelper snapHelper = new ShowcaseSnapHelper(presenter);
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(new PlaceholderAdapter());

        // Spacing between items and a minimum offset at the list's edges, both read as pixel sizes
        // from dimension resources.
        final int carouselSpacing = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
        recyclerView.addItemDecoration(new HorizontalSpacingDecoration(carouselSpacing));

        final int boundsOffsetMin = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);
        recyclerView.addItemDecoration(new BoundsOffsetDecoration(boundsOffsetMin));

        scrollBarView.attachToRecyclerView(recyclerView);
    }

    private void setupIndicatorView() {
        final boolean isTablet = getResources().getBoolean(R.bool.mrgs_isTablet);
        // Only on tablets is the list's bottom margin zeroed and the scroll bar shown; on phones
        // the layout values stay.
        if (isTablet) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();

            lp.bottomMargin = 0;

            recyclerView.setLayoutParams(lp);
            recyclerView.requestLayout();

            scrollBarView.setVisibility(android.view.View.VISIBLE);
        }
    }

    private void setupOnBackPressed() {
        OnBackPressedCallback onBackPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Disabling the callback first lets the following onBackPressed reach the next
                    // handler instead of coming back here.
                    setEnabled(false);

                    if (presenter != null) {
                        presenter.onClose();
                    }

                    requireActivity().onBackPressed();
                }
        };

        // Bound to the view lifecycle, so the callback is removed with the view and added again
        // for each new view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.onStop();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            presenter.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        final Activity activity = getActivity();
        // A finishing activity means the screen is leaving for good, so close is reported as well.
        // Detach runs first, so that close sends its broadcast without calling back into this
        // view.
        final boolean removing = activity != null && activity.isFinishing();

        if (presenter != null) {
            presenter.onDetach();
        }

        if (presenter != null && removing) {
            presenter.onClose();
        }

        super.onDestroyView();
    }

    @Override
    public void setPresenter(Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showContent(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
        scrollBarView.reattach();
    }

    @Override
    public void onNoAds() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(R.string.mrgs_showcase_collections_empty_title);
        builder.setMessage(R.string.mrgs_showcase_collections_empty_desc);
        // Not cancelable, so OK is the only exit, and it closes the showcase through the
        // presenter.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        if (window != null) {
            // The dialog window is kept from taking focus and gets full-screen mode before it is
            // shown.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            UiUtils.applyFullScreenMode(window);
        }
        dialog.show();
    }

    @Override
    public void onLoadFailedAds() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(R.string.mrgs_showcase_collections_error_title);
        builder.setMessage(R.string.mrgs_showcase_collections_error_desc);
        builder.setCancelable(false);
        // Retry loads again and dismisses the dialog; cancel closes the showcase.
        builder.setPositiveButton(R.string.mrgs_showcase_collections_error_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.loadContent();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.mrgs_showcase_collections_error_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            UiUtils.applyFullScreenMode(window);
        }
        dialog.show();
    }

    @Override
    public void dismiss() {
        // Finishes the host activity; with no attached activity, nothing happens.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
