/*
 * Collects invoice details in six text fields and hands them back to the booking screen that
 * opened it for a result.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jk.himoli.com.cn.R;

/**
 * Invoice form. The trimmed field values go back as the result extras that Tijianyuyuexinxi
 * reads in onActivityResult.
 */
public class Tijianfapiaoxinxi extends BaseActivity{
	private EditText et_fapiao_leixing,et_fapiao_taitou,et_fapiao_title,et_fapiao_sjr,et_fapiao_tel,et_fapiao_address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tijianfapiaoxinxi);
		initview();
	}
	private void initview(){
		et_fapiao_leixing = (EditText) findViewById(R.id.et_fapiao_leixing);
		et_fapiao_taitou = (EditText) findViewById(R.id.et_fapiao_taitou);
		et_fapiao_title = (EditText) findViewById(R.id.et_fapiao_title);
		et_fapiao_sjr = (EditText) findViewById(R.id.et_fapiao_sjr);
		et_fapiao_tel = (EditText) findViewById(R.id.et_fapiao_tel);
		et_fapiao_address = (EditText) findViewById(R.id.et_fapiao_address);
	}
	/**
	 * Two ids are handled. tv_title closes without setting a result, which Android reports as
	 * RESULT_CANCELED, so the caller keeps its earlier invoice values. btn_sure returns RESULT_OK
	 * with every field trimmed, and an empty field comes back as an empty string.
	 */
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.btn_sure:
			// The target class of this Intent is never launched; the Intent only carries the
			// extras whose keys the caller reads in its request 2 branch.
			Intent intent = new Intent(Tijianfapiaoxinxi.this,Tijianyuyuexinxi.class);
			intent.putExtra("leixing", et_fapiao_leixing.getText().toString().trim());
			intent.putExtra("taitou", et_fapiao_taitou.getText().toString().trim());
			intent.putExtra("title", et_fapiao_title.getText().toString().trim());
			intent.putExtra("sjr", et_fapiao_sjr.getText().toString().trim());
			intent.putExtra("fapiaotel", et_fapiao_tel.getText().toString().trim());
			intent.putExtra("address", et_fapiao_address.getText().toString().trim());
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}
}
