package cn.bravedor.android.bravedor.databinding

/**
 * The binding of the main screen's layout. MainActivity only holds a field of this type.
 */
class ActivityMainBinding
