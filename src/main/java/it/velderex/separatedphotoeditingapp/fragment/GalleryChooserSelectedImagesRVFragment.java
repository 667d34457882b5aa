/*
 * Shows the media currently selected in the parent GalleryChooserFragment in a three-column grid.
 * It lets the user remove one item or clear them all. The id list and path list belong to the
 * parent and are passed straight to the adapter, so changes made here show up in both places.
 * After each change the parent is asked to refresh its list and told whether the selection is now
 * empty.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.adapter.GalleryChosenImagesAdapter;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;

import java.util.List;

public class GalleryChooserSelectedImagesRVFragment extends Fragment implements GalleryChosenImagesAdapter.SelectedMediaClickedListener{

    /**
     * Both fields are set in onViewCreated and are null before it runs.
     */
    RecyclerView selectedIdsRV;
    GalleryChosenImagesAdapter selectedIdsAdapter;

    public static GalleryChooserSelectedImagesRVFragment newInstance(){
        return new GalleryChooserSelectedImagesRVFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_chooser_selected_images_rv, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedIdsRV = (RecyclerView) view.findViewById(R.id.recycler);
        selectedIdsRV.setHasFixedSize(false);

        int spacing = (int)getResources().getDimension(R.dimen.grid_spacing);

        GalleryChooserFragment gcf = ((GalleryChooserFragment)getParentFragment());

        // Receives the parent's lists, not copies, so removals below are seen by the adapter.
        selectedIdsAdapter = new GalleryChosenImagesAdapter(getParentFragment().getActivity(),
                3, this, gcf.getSelectedMediaIds(), gcf.getSelectedFilePaths());
        selectedIdsRV.setAdapter(selectedIdsAdapter);

        GridLayoutManager mLayoutManager =  new GridLayoutManager(getActivity(), 3);

        selectedIdsRV.setLayoutManager(mLayoutManager);

        // The column count here matches the 3 spans of the grid layout manager.
        selectedIdsRV.addItemDecoration(new RecyclerGridSpaceDecoration(3, spacing, true));
    }

    @Override
    public void selectedMediaClicked(Long mediaId, String mediaPath) {
        GalleryChooserFragment gcf = ((GalleryChooserFragment)getParentFragment());
        List<Long> selectedIds = gcf.getSelectedMediaIds();
        List<String> selectedFilePaths = gcf.getSelectedFilePaths();
        if (selectedIds.contains(mediaId) && selectedFilePaths.contains(mediaPath)){
            selectedIds.remove(mediaId);
            selectedFilePaths.remove(mediaPath);
        }
        gcf.updateSelectedIdsList();
        if (selectedIds.size() == 0) {
            gcf.listEmpty();
        } else {
            gcf.listPopulated();
        }
    }

    @Override
    public void clearAllMediaClicked() {
        GalleryChooserFragment gcf = ((GalleryChooserFragment)getParentFragment());
        List<Long> selectedIds = gcf.getSelectedMediaIds();
        List<String> selectedFilePaths = gcf.getSelectedFilePaths();
        selectedIds.clear();
        selectedFilePaths.clear();
        gcf.updateSelectedIdsList();
        if (selectedIds.size() == 0) {
            gcf.listEmpty();
        } else {
            gcf.listPopulated();
        }
    }
}
