/*
 * Shows every registered medicine in a list through MedcineAdapter. onResume reloads from the
 * database whenever the DBHelper was closed by onPause. When nothing is registered, a single blank
 * BeanOneMedicine is bound with the empty-row layout, so the list shows a placeholder row instead
 * of nothing. The menu's back and home items and the back key close the screen.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.dradeza.ICT.R;

/**
 * 
 * 薬一覧画面
 * 
 */
public class ViewMedicineList extends ListActivity
{
    protected Context context = null;
    protected DBHelper helper = null;
    
    protected ListView ListViewMedicine = null;
    private MedcineAdapter adapter = null;
    
    protected BeanAllMedicine AllMedicine = null;
    
    // 画面作成
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // No content view is set, so ListActivity supplies its default full-screen list.
            super.onCreate(savedInstanceState);  
        }
        catch (Exception e)
        {   
            Util.showAlertDialogError(this, e.getMessage());
        }
    }
    
    // 画面破棄
    @Override
    protected void onPause()
    {
        if (helper != null)
        {
            // Dropping helper forces the next onResume to reopen the database and reload the list.
            helper.close();
            helper = null;
        }
        super.onPause();
    }
    
    //画面破棄
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    //アクティビティ開始
    @Override
    protected void onStart()
    {
        super.onStart();
    }
   
    // 画面復帰
    @Override
    public void onResume()
    {
        try
        {
            if (helper == null)
            {
                helper = new DBHelper(this);

                AllMedicine = new BeanAllMedicine(helper);
                
                AllMedicine.getAllMedicineFromDB();
            }
            
            if(AllMedicine.size()>0)
            {//薬が登録されている場合
                //アダプタ設定
                adapter = new MedcineAdapter(this, R.layout.mh_medicine_list_row, AllMedicine.getAll());
            
                setListAdapter(adapter);                
            }
            else
            {//薬が登録されていない場合
                // A one-item list holding an empty bean lets the adapter draw the empty-row
                // layout.
                ArrayList<BeanOneMedicine> MedicineList = new ArrayList<BeanOneMedicine>();
                BeanOneMedicine OneMedicine = new BeanOneMedicine(helper);
                MedicineList.add(OneMedicine);
                
                //アダプタ設定
                adapter = new MedcineAdapter(this, R.layout.mh_medicine_list_empty, MedicineList);
                
                setListAdapter(adapter);                
            }
            
            // super.onResume runs on both the normal and the error path, since the framework
            // requires it to be called.
            super.onResume();
        }
        catch (Exception e)
        {   
            Util.showAlertDialogError(this, e.getMessage());
            super.onResume();
        }
    }

    //ボタンを押したときの処理
    public void onClick(View v)
    {
    }
   
    //メニュー用を作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_common, menu);
        return true;
    }   

    //生成されたメニューが選択されたとき
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult = false;
        
        Intent intent = null;
        
        switch (item.getItemId())
        {
            case R.id.menu_back:
                finish();
                bResult = true;
                break;                
            case R.id.menu_home:
                // Home opens the main menu activity and then closes this list.
                intent = new Intent(this, MedicineHelper.class);
                startActivity(intent);
                finish();
                bResult = true;
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }
        
        return bResult;
    }

    //キーが押下されたとき
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent oKeyEvent)
    {
        if (oKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (iKeyCode == KeyEvent.KEYCODE_BACK)
            {
                // Finishes and still lets super handle the key.
                finish();
            }
        }
        return super.onKeyDown(iKeyCode, oKeyEvent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
