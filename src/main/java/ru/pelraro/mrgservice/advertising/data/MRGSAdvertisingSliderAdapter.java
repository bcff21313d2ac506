/*
 * Draws one full-size page per item of the data source and registers itself as the source's
 * delegate, so the source's callbacks drive redraws: onItemChanged rebinds one page, and
 * onItemFailed reports the campaign to the controller and redraws everything. Each page is a
 * FrameLayout holding an ImageView under a centred ProgressBar. Binding asks the source for a
 * bitmap sized to the RecyclerView and shows the spinner while none is ready. Clicks go to the
 * controller with the page's adapter position.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingSliderController;

/**
 * One page per campaign of the data source: its image, or a progress bar while it loads.
 */
public class MRGSAdvertisingSliderAdapter extends RecyclerView.Adapter<MRGSAdvertisingSliderAdapter.PageHolder>
        implements MRGSAdvertisingDataSource.MRGSAdvertisingDataSourceUpdateListener {
    private final MRGSAdvertisingDataSource _dataSource;
    private final MRGSAdvertisingSliderController _controller;
    /**
     * This is set on attach; until then, binding falls back to the application size.
     */
    private RecyclerView _recyclerView;

    public MRGSAdvertisingSliderAdapter(MRGSAdvertisingDataSource dataSource, MRGSAdvertisingSliderController controller) {
        _dataSource = dataSource;
        _controller = controller;
        _dataSource.setDelegate(this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        _recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        // Filling the parent in both directions makes each page cover the whole RecyclerView, so
        // one page is seen at a time.
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(parent.getContext());
        page.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ProgressBar progress = new ProgressBar(parent.getContext());
        page.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final PageHolder holder = new PageHolder(page, image, progress);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at creation, because holders
                // are recycled across positions. NO_POSITION appears while an item is being
                // removed or the layout is pending, and such clicks are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    _controller.onClickSliderAtPosition(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // Width and height are 0 before layout, and the application size from MRGSDevice is used
        // then. For example, an unmeasured view in a 1080x1920 app asks for 1080x1920.
        int width = _recyclerView != null ? _recyclerView.getWidth() : 0;
        int height = _recyclerView != null ? _recyclerView.getHeight() : 0;
        Bitmap bitmap = _dataSource.getBitmap(position,
                width > 0 ? width : MRGSDevice.instance().getApplicationWidth(),
                height > 0 ? height : MRGSDevice.instance().getApplicationHeight());
        holder.image.setImageBitmap(bitmap);
        // A null bitmap means the image is not ready. The spinner stays until onItemChanged
        // rebinds this page.
        holder.progress.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return _dataSource.getSize();
    }

    @Override
    public void onItemChanged(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onProgress(int progress, int position) {
        // The progress bar is indeterminate; it hides when the item changes.
    }

    @Override
    public void onItemFailed(MRGSAdvertisingCampaign item, String errorDescription) {
        // The data source has already removed the item.
        _controller.sendCampaignFailed(item.getId(), errorDescription);
        // The whole set is redrawn because an item was removed and the positions after it shifted,
        // and this callback does not say which index it had.
        notifyDataSetChanged();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ProgressBar progress;

        PageHolder(View itemView, ImageView image, ProgressBar progress) {
            super(itemView);
            this.image = image;
            this.progress = progress;
        }
    }
}
