package com.brirafen.straykids.Connect;

import com.brirafen.straykids.Base.BaseActivity;

public class ConnectActivity extends BaseActivity {
}
