/*
 * Shows an event's photos in a two-column staggered grid. onCreateView inflates the layout, hides
 * the empty-state image and text, gives the RecyclerView a vertical StaggeredGridLayoutManager and
 * sets an AdapterGallery over a list of four image addresses built in place.
 */
package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterGallery;

import java.util.ArrayList;
import java.util.List;

public class EventTabGalleryFragment extends Fragment {

    private ImageView noPhotosIv;
    private AppCompatTextView noPhotosTv;
    private RecyclerView galleryRecycler;

    public static EventTabGalleryFragment newInstance() {
        return new EventTabGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_tab_gallery, container, false);
        noPhotosIv = (ImageView) view.findViewById(R.id.iv_event_gallery_no_images);
        noPhotosTv = (AppCompatTextView) view.findViewById(R.id.tv_event_gallery_no_images);
        // hideNoPhotos uses both empty-state views, so it must run after they are found; the empty
        // state is hidden here because the list given to the adapter below is never empty.
        hideNoPhotos();
        galleryRecycler = (RecyclerView) view.findViewById(R.id.recycler_event_gallery);
        // Two spans laid out vertically: items fill two columns that scroll up and down, and each
        // item keeps its own height, so the columns can end at different lengths.
        galleryRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        List<String> gallery = new ArrayList<>();
        gallery.add("http://www.harpersbazaar.es/var/harpers/storage/images/cultura/gourmet/mejores-aguas-minerales/ogo/1320788-1-esl-ES/ogo_gallery_a.jpg");
        gallery.add("http://src.soymotero.net/images/timthumb.php?src=36081.jpg&w=800&s=1");
        gallery.add("https://pbs.twimg.com/profile_images/760122639218245632/PA9ESS3H.jpg");
        gallery.add("http://cellphones.techfresh.net/wp-content/uploads/2007/11/ogo.jpg");
        galleryRecycler.setAdapter(new AdapterGallery(getContext(), gallery));
        return view;
    }

    private void hideNoPhotos() {
        // GONE, unlike INVISIBLE, also frees the space these views took in the layout.
        noPhotosTv.setVisibility(View.GONE);
        noPhotosIv.setVisibility(View.GONE);
    }
}
