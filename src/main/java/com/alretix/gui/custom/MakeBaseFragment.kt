package com.alretix.gui.custom

import androidx.fragment.app.Fragment

/**
 * / **************************************************************************************************
 * @Description: This class has the method that is triggered when
 * the user clicks on the fab button of the activity
 * **************************************************************************************************
 */
abstract class MakeBaseFragment : Fragment() {
    // @Description: This method must be implemented by the class that extends it
    abstract fun clickMakeFab()
}
