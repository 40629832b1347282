package com.brirafen.straykids.Settings;

import com.brirafen.straykids.Base.BaseActivity;

public class SettingsActivity extends BaseActivity {
}
