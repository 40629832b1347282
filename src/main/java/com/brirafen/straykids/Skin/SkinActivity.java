package com.brirafen.straykids.Skin;

import com.brirafen.straykids.Base.BaseActivity;

public class SkinActivity extends BaseActivity {
}
