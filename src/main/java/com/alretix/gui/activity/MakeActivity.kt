/*
 * Opens one creation screen chosen by an integer intent extra. onCreate binds the toolbar and
 * confirm button, installs the toolbar as the action bar, then reads the extra and puts the
 * matching fragment in the container under a matching title. The confirm button forwards clicks to
 * currentFragment, which only the group-chat case assigns and which is also the only case that
 * shows the button. The setup order matters because choosing the fragment writes to views bound
 * earlier.
 */
package com.alretix.gui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.gui.R
import com.alretix.gui.custom.MakeBaseFragment
import com.alretix.gui.fragment.MakeSingleChatFragment
import com.alretix.gui.main.chat.group.MakeGroupDosChatFragment
import com.alretix.gui.main.talk.broadcast.MakeBroadcastFragment
import com.alretix.gui.main.talk.event.MakeEventFragment
import com.alretix.gui.main.talk.meeting.MakeMeetingFragment

class MakeActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var confirmFab: FloatingActionButton
    /**
     * Set only in the group-chat branch; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentFragment: MakeBaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_chat)
        setupViews()
        setupToolbar()
        setupData()
    }

    private fun setupData() {
        intent?.extras?.let {
            // A missing key gives -1, which processIsCreatePrivateChat treats as no selection;
            // null extras skip the lookup entirely.
            val type = it.getInt(MAKE_TYPE, -1)
            processIsCreatePrivateChat(type)
        }
    }

    private fun setupViews() {
        toolbar = findViewById(R.id.toolbar_crear_chat)
        confirmFab = findViewById(R.id.fab_confirm)
        // currentFragment is read when the button is clicked, not when the listener is attached.
        confirmFab.setOnClickListener { currentFragment.clickMakeFab() }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun processIsCreatePrivateChat(makeOption : Int) {
        // Negative values do nothing. Values above 4 reach else and give null, so no fragment is
        // added and the toolbar keeps its title. For example, 1 sets the group title, shows the
        // button and stores the fragment.
        if (makeOption > -1) {
            val fragment: Fragment? = when (makeOption) {
                MAKE_SINGLE_CHAT -> {
                    toolbar.setTitle(R.string.fab_menu_chats_privado)
                    confirmFab.hide()
                    MakeSingleChatFragment()
                }
                MAKE_GROUP_CHAT -> {
                    toolbar.setTitle(R.string.fab_menu_chats_grupal)
                    currentFragment = MakeGroupDosChatFragment.newInstance("")
                    confirmFab.show()
                    currentFragment
                }
                MAKE_BROADCAST -> {
                    toolbar.setTitle(R.string.fab_menu_broadcast)
                    confirmFab.hide()
                    MakeBroadcastFragment.newInstance()
                }
                MAKE_EVENT -> {
                    toolbar.setTitle(R.string.fab_menu_event)
                    confirmFab.hide()
                    MakeEventFragment.newInstance()
                }
                MAKE_MEETING -> {
                    toolbar.setTitle(R.string.fab_menu_meeting)
                    confirmFab.hide()
                    MakeMeetingFragment.newInstance()
                }
                else -> null
            }

            fragment?.let {
                // replace drops any fragment already in the container, so it holds only the latest
                // one.
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container_crear_chat, it)
                        .commit()
            }
        }
    }

    companion object {
        /**
         * Key under which callers pass one of the type constants below.
         */
        const val MAKE_TYPE = "MCA_makeType"
        const val MAKE_SINGLE_CHAT = 0
        const val MAKE_GROUP_CHAT = 1
        const val MAKE_BROADCAST = 2
        const val MAKE_EVENT = 3
        const val MAKE_MEETING = 4
    }
}
