/*
 * Fills each row of a medicine list from a BeanOneMedicine: a 1-based row number, the name in
 * bold, the remaining tablet count, the limit text from calculationTimeLimit, and the stored image
 * turned into a Bitmap by Util.data2bmp. A row reuses convertView when one is given and is
 * otherwise inflated from the layout id passed to the constructor. Each child view is looked up by
 * id and skipped if the layout does not have it.
 */
package jp.co.dradeza.MedicineHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradeza.ICT.R;

public class MedcineAdapter extends ArrayAdapter<BeanOneMedicine> {
	int textViewResourceId=0;
	private List<BeanOneMedicine> MedicineList;
	private LayoutInflater inflater;

	public MedcineAdapter(Context context, int textViewResourceId,
			ArrayList<BeanOneMedicine> MedicineList) {
		super(context, textViewResourceId, MedicineList);
		this.textViewResourceId = textViewResourceId;
		this.MedicineList = MedicineList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returning false for every position makes no row selectable or clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
	    return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(this.textViewResourceId, null);
		}

		BeanOneMedicine OneMedicine = MedicineList.get(position);
		if (OneMedicine != null) {

			ImageView ImageViewMedicine = (ImageView) view.findViewById(R.id.ImageViewMedicine);	//ImageView
			TextView TextViewNo = (TextView) view.findViewById(R.id.TextViewNo);
			TextView TextViewTop = (TextView) view.findViewById(R.id.TextViewTop);
			TextView TextViewMiddle = (TextView) view.findViewById(R.id.TextViewMiddle);
			TextView TextViewBottom = (TextView) view.findViewById(R.id.TextViewBottom);

			if (TextViewNo != null) {
				TextViewNo.setText(Integer.toString(position + 1));
			}
			if (TextViewTop != null) {
				TextViewTop.setTypeface(Typeface.DEFAULT_BOLD);
				TextViewTop.setText(OneMedicine.getNAME());

				// The size is chosen from the name's byte length in the default charset, not its
				// character count: under UTF-8 a 7-letter ASCII name is 7 bytes and gets 22, while
				// a ten-kanji name is 30 bytes and gets 18.
				int len = OneMedicine.getNAME().getBytes().length;

				if (20 >= len) {
					TextViewTop.setTextSize(22);
				} else if (20 < len && 30 >= len) {
					TextViewTop.setTextSize(18);
				} else {
					TextViewTop.setTextSize(14);
				}
			}
			int nMedicineAmount = OneMedicine.getCOUNT();					//残量
			String sAmount = "残り " + nMedicineAmount + " 錠 ";
			if (TextViewMiddle != null) {
				TextViewMiddle.setText( sAmount );
			}
			if (TextViewBottom != null) {
				String limit = OneMedicine.calculationTimeLimit();			//使用期限
				// An empty limit is shown as it is; any other limit text is followed by " まで".
				TextViewBottom.setText(
						(("".equals(limit))?limit:(limit + " まで"))
						);
			}
			if(ImageViewMedicine!=null) {
				Bitmap bmp = Util.data2bmp( OneMedicine.getIMAGE());
				ImageViewMedicine.setImageBitmap(bmp);
			}
		}

		if (position % 2 == 0) {
			view.setBackgroundColor(Color.rgb(0, 0, 0));	//黒
		} else {
			view.setBackgroundColor(Color.rgb(0, 0, 0));	//黒
		}
		return view;
	}
}
