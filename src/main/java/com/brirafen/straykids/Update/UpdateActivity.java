package com.brirafen.straykids.Update;

import com.brirafen.straykids.Base.BaseActivity;

public class UpdateActivity extends BaseActivity {
}
