/*
 * Shows the home screen as a two-column grid of menu tiles built from the current configuration's
 * menu items. The adapter starts empty and is filled once the configuration's asynchronous load
 * reports ready. Each tile takes its label, icon, enabled state and click action from one menu
 * item, and tapping an enabled tile opens a web page or the virtual access card list.
 */
package it.onit.servizisanita

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import it.onit.servizisanita.data.ConfigurationSingleton
import it.onit.servizisanita.data.MenuItemDto

class HomeActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: MenuItemAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.home_toolbar))

        // Two columns per row, filled left to right, so five items take three rows with the last
        // tile alone.
        viewManager = GridLayoutManager(this, 2)
        // Starts with no items so the grid can be attached at once; the real list arrives later
        // through updateList.
        viewAdapter = MenuItemAdapter(emptyArray(), this)

        // The listener rereads menuItems from the current configuration instead of taking a value
        // passed in, and replaces the adapter's whole array with a copy of that list.
        ConfigurationSingleton.getCurrent().getLinkInterniAsynk(this, ConfigurationSingleton.AppConfigurationReadyListener {
            viewAdapter.updateList(ConfigurationSingleton.getCurrent().menuItems.toTypedArray())
        })

        recyclerView = findViewById<RecyclerView>(R.id.home_listitem).apply {
            // Tells the RecyclerView that its own size does not depend on how many items the
            // adapter holds.
            setHasFixedSize(true)

            // use a grid layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }
    }

    public class MenuItemAdapter(private var myDataset: Array<MenuItemDto>, private var myContext: Context) :
            RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder>() {

        /**
         * Picks the click behaviour by an exact, case-sensitive match on the item's action string.
         * Any other value, including a misspelled one, still gets a listener, but that listener
         * does nothing.
         */
        private fun getActionFromItemDto(itemDto: MenuItemDto): View.OnClickListener {
            return when (itemDto.azione) {
                "Link" -> View.OnClickListener {
                    WebServiziSanitaActivity.loadUrl(itemDto.link, myContext, true)
                }
                "GestioneAccesso" -> View.OnClickListener {
                    VirtualAccessCardListActivity.start(myContext)
                }
                // unknown actions do nothing on click
                else -> View.OnClickListener { }
            }
        }

        private fun getIconResourceIdFromItemDto(itemDto: MenuItemDto): Int {
            // With no type or package given, getIdentifier needs the string to be a full resource
            // name, and it returns 0 when nothing matches.
            return myContext.resources.getIdentifier(MenuItemDto.getResourceString(itemDto.nomeImmagine), null, null);
        }

        class MenuItemViewHolder(val view: View, val textView: TextView, val icon: ImageView,
                                 val disabledOverlay: View) :
                RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MenuItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_item, parent, false)

            val textView = view.findViewById<TextView>(R.id.home_item_text)
            val icon = view.findViewById<ImageView>(R.id.home_item_icon)
            val disabledOverlay = view.findViewById<View>(R.id.home_item_disabled)

            return MenuItemViewHolder(view, textView, icon, disabledOverlay)
        }

        override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
            val menuItemDto = myDataset[position]

            holder.textView.text = menuItemDto.testo
            holder.icon.setImageResource(getIconResourceIdFromItemDto(menuItemDto))

            // Both branches set the background, listener and overlay because holders are recycled.
            // Skipping one would leave a tile showing the previous item's state; for example, a
            // disabled tile could still open a link.
            if (menuItemDto.disabilitato) {
                holder.view.setBackgroundResource(R.drawable.home_item_background)
                holder.view.setOnClickListener(null)
                holder.disabledOverlay.visibility = View.VISIBLE
            } else {
                holder.view.setBackgroundResource(R.drawable.home_item_background_selector)
                holder.view.setOnClickListener(getActionFromItemDto(menuItemDto))
                holder.disabledOverlay.visibility = View.INVISIBLE
            }
        }

        override fun getItemCount() = myDataset.size

        /**
         * Swaps the array reference and redraws every tile; nothing is diffed, so any change
         * rebinds all positions.
         */
        fun updateList(dataset: Array<MenuItemDto>) {
            myDataset = dataset
            this.notifyDataSetChanged()
        }
    }
}
