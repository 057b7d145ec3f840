/*
 * Shows the materials attached to one record as tappable rows, and downloads and opens a material
 * when its row is tapped. onActivityCreated reads the record id and module type from the
 * arguments, finds the views and then builds the rows. That order matters because setMaterial
 * needs the inner layout created by findAllViews. Each tap starts a DownloadFileTask with this
 * fragment as callback, and a successful download marks matching materials as downloaded and
 * rebuilds the list so their icons change.
 */
package com.ralnevel.android.eventedge.materials;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomTextView;

import java.io.File;
import java.util.List;

public class MaterialConnectedFragment extends BaseFragment implements DownloadFileTask.DownloadCallBack {

	public static final int ATTENDESS = 0;
	public static final int SPEAKER = 1;
	public static final int SCHEDULE = 2;
	public static final int EXHIBITOR = 3;

	private long id;
	private int moduleType;
	private View view;
	private LinearLayout infoLayout;
	private CustomTextView txtTitle;
	private List<MaterialsVO> materialsList;
	private MaterialsVO materialVO;
	private LayoutInflater inflater;
	private LinearLayout innerLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.connected_media_content, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleExtras();
		findAllViews();
		setValues();
	}

	private void handleExtras() {
		// Missing keys leave id and moduleType at 0. getArguments() must not be null here.
		if (getArguments().containsKey("id")) {
			id = getArguments().getLong("id");
		}
		if (getArguments().containsKey("module")) {
			moduleType = getArguments().getInt("module");
		}
	}

	private void findAllViews() {
		view = getView();
		if (view != null) {
			infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
			// A fresh vertical container is added under infoLayout so that setMaterial can clear
			// and refill just the material rows.
			innerLayout = new LinearLayout(getActivity());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.addView(innerLayout);
		}
	}

	private void setValues() {
		view = getView();
		if (view != null) {
			setMaterial(id, moduleType);
		}
	}

	public void setMaterial(long moduleId, int moduleType) {
		materialsList = MaterialsDAO.getMaterialListForModule(moduleId, moduleType);
		// With no materials nothing is touched: the title keeps its layout visibility and any rows
		// from an earlier call remain.
		if (materialsList != null && materialsList.size() > 0) {

			// Clearing first lets setMaterial run again after a download without duplicating rows.
			innerLayout.removeAllViews();
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(11));
			for (int i = 0; i < materialsList.size(); i++) {
				MaterialsVO rowMaterial = materialsList.get(i);

				View row = inflater.inflate(R.layout.info_iconable_item, null);
				TextView rowTitle = (TextView) row.findViewById(R.id.txt_title);
				ImageView rowIcon = (ImageView) row.findViewById(R.id.icon);

				rowTitle.setText(rowMaterial.getTitle());
				// A download status of 1 shows the green document icon; any other status shows the
				// default material icon.
				if (rowMaterial.getDownloadStatus() == 1) {
					rowIcon.setImageResource(R.drawable.document_name_green);
				} else {
					rowIcon.setImageResource(R.drawable.material_icon);
				}

				// The row's tag carries its material, which the click handler reads back to choose
				// what to download.
				row.setTag(rowMaterial);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						materialVO = (MaterialsVO) v.getTag();
						DownloadFileTask downloadTask1 = new DownloadFileTask(getActivity(),
								MaterialConnectedFragment.this);
						downloadTask1.exe((materialVO.getMaterial_id()));
					}
				});
				innerLayout.addView(row);
			}
		}
	}

	private void updateStatus(String name) {
		if (name != null && materialsList != null) {
			for (int i = 0; i < materialsList.size(); i++) {
				MaterialsVO materialsVO = materialsList.get(i);
				// Materials are matched by comparing the downloaded file's name with each
				// material's file field. The list is rebuilt even when nothing matches.
				if (name.equals(materialsVO.getFile())) {
					MaterialsDAO.changeDownloadStatus(materialsVO.getMaterial_id() + "");
				}
			}
		}
		setMaterial(id, moduleType);
	}

	@Override
	public void onDownload(boolean isSuccess, File file) {
		// Only success is handled. On cancel the file is null and nothing changes.
		if (isSuccess) {
			updateStatus(file.getName());
		}
	}

}
