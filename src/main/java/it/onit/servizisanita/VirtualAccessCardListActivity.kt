/*
 * Shows the user's virtual access cards in a list, loaded through VirtualAccessSingleton, and
 * redraws whenever the singleton reports new data. onCreate sets up the RecyclerView and starts
 * the load; if the load fails, its callback shows an error and closes the screen. onResume
 * subscribes and redraws and onPause unsubscribes, so update callbacks reach the activity only
 * between those two calls. updateInterface keeps the loading overlay visible until data is loaded,
 * then either closes on an empty card list or hands the cards to the adapter. When any card was
 * last used today, the adapter puts a header row at position 0 and shifts each card down by one
 * position.
 */
package it.onit.servizisanita

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import it.onit.servizisanita.data.VirtualAccessSingleton
import java.util.Calendar

class VirtualAccessCardListActivity : AppCompatActivity(), VirtualAccessSingleton.VirtualAccessDataListener {
    private lateinit var mLoadingOverlay: View

    /**
     * Called by the singleton while this activity is subscribed; it rebuilds the screen from the
     * singleton's current state.
     */
    override fun virtualAccessDataUpdated() {
        updateInterface()
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * Starts with an empty array so the RecyclerView can have an adapter before data arrives; the
     * dataSet setter replaces the contents later.
     */
    private var viewAdapter = CardListAdapter(arrayOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_access_card_list)
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val context = this
        // Layout manager
        val viewManager = LinearLayoutManager(context)

        mLoadingOverlay = findViewById<View>(R.id.virtual_access_loading_overlay)
        recyclerView = findViewById<RecyclerView>(R.id.virtual_access_card_list).apply {
            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapter
        }

        val dividerItemDecoration = DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)


        // The lambda receives only failures: showError turns the code into a message, then the
        // screen closes because there is nothing to list. Successful data reaches the screen
        // through the subscription made in onResume.
        VirtualAccessSingleton.loadData(context) { code, errorMessage ->
            showError(code, errorMessage)
            this@VirtualAccessCardListActivity.finish()

        }

   }

    /**
     * Unsubscribing before the pause stops the singleton from redrawing this screen while it is
     * not in the foreground.
     */
    override fun onPause() {
        VirtualAccessSingleton.unsubscribe(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        VirtualAccessSingleton.subscribe(this)
        // Data that arrived while paused, such as the refresh after registering an entry.
        updateInterface()
    }

    /**
     * There are three outcomes: not loaded keeps the overlay shown, loaded with no cards shows an
     * error and closes, and otherwise the assignment to dataSet refreshes the list and hides the
     * overlay.
     */
    private fun updateInterface() {
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (VirtualAccessSingleton.loaded == false) {
            mLoadingOverlay.visibility = View.VISIBLE
        } else {
            if (VirtualAccessSingleton.tessere!!.size < 1) {
                showError(null, getString(R.string.error_access_no_cards))
                finish()
            } else {
                viewAdapter.dataSet = VirtualAccessSingleton.tessere!!.toTypedArray()
                mLoadingOverlay.visibility = View.GONE
            }

        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Code 101 opens the profile page in the web activity and then warns about the missing login,
     * while 103 and 0 show fixed messages. Any other code, including null, shows the given message
     * or falls back to the generic error text.
     */
    private fun showError(code: Int? = null, message: String? = null) {
        when (code) {
            101 -> {
                WebServiziSanitaActivity.loadUrl(getString(R.string.url_profile), this, true)
                Toast.makeText(this, getString(R.string.error_access_notloggedin), Toast.LENGTH_LONG).show()
            }
            103 -> Toast.makeText(this, getString(R.string.error_access_denied), Toast.LENGTH_LONG).show()
            0 -> Toast.makeText(this, getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
            else -> Toast.makeText(this, message ?: getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
        }
    }

    inner class CardListAdapter(dataSet: Array<VirtualAccessSingleton.Card>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var dataSet: Array<VirtualAccessSingleton.Card> = dataSet
            set(value) {
                field = value
                hasAccessToday = hasAccessToday(value)
                notifyDataSetChanged()
            }
        /**
         * Holds the most recently created header view, assigned by HeaderViewHolder when it is
         * constructed.
         */
        var headerView: View? = null

        var hasAccessToday: Boolean = false


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                ITEM_HEADER -> {
                    val headerLayout = LayoutInflater.from(parent.context)
                            .inflate(R.layout.virtual_access_card_list_header, parent, false)
                    return HeaderViewHolder(headerLayout)
                }
                ITEM_CARD -> {
                    val convertView = LayoutInflater.from(parent.context)
                            .inflate(R.layout.virtual_access_card_list_item, parent, false) as ViewGroup

                    return CardViewHolder(convertView)
                }
            }
            // Reached only for a view type other than ITEM_HEADER or ITEM_CARD.
            throw RuntimeException("Invalid item type")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                }
                is CardViewHolder -> {
                    // With a header, list positions are one ahead of array indices. For example, 3
                    // cards with one used today give 4 rows, and positions 1 to 3 bind cards 0 to
                    // 2.
                    if(hasAccessToday)
                        holder.bind(dataSet[position - 1])
                    else
                        holder.bind(dataSet[position])
                }
                else -> throw RuntimeException("Invalid item type")
            }

        }

        override fun getItemViewType(position: Int): Int {
            if (hasAccessToday && position == 0)
                return ITEM_HEADER
            else
                return ITEM_CARD
        }

        inner class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            init {
                // Runs once for each header holder created, so headerView ends up as the last one
                // inflated.
                headerView = view
            }
        }

        inner class CardViewHolder(val view: ViewGroup) : RecyclerView.ViewHolder(view) {
            private var text1: TextView = view.findViewById(R.id.text1)
            private var text2: TextView = view.findViewById(R.id.text2)
            private var accessedIcon: ImageView = view.findViewById(R.id.access_done_icon)

            fun bind(dto: VirtualAccessSingleton.Card) {
                text1.text = dto.descrizione
                val sb = StringBuilder("")
                if (dto.scadenza != null) {
                    // %tF prints the expiry as year-month-day; the trailing newline keeps the
                    // remaining-entries line below it.
                    sb.append(String.format("scadenza: %tF\n", dto.scadenza.time))
                }
                if (dto.ingressiPrevisti != null) {
                    // Shows planned minus done entries, so 10 planned and 3 done display 7; this
                    // line is skipped when no planned count exists.
                    sb.append(String.format("ingressi Rimanenti: %d", dto.ingressiPrevisti - dto.ingressiEffettuati))
                }
                text2.text = sb.toString()

                // Both branches set the visibility because holders are recycled, and a row last
                // bound to a card used today would otherwise keep its icon. INVISIBLE keeps the
                // icon's space in the layout.
                if (dto.ultimoIngresso != null && DateUtils.isToday(dto.ultimoIngresso.timeInMillis)) {
                    accessedIcon.visibility = View.VISIBLE
                } else {
                    accessedIcon.visibility = View.INVISIBLE
                }
                // The listener is set again on every bind so a recycled row opens the card it
                // currently shows.
                view.setOnClickListener {
                    VirtualAccessCardDetailActivity.start(this@VirtualAccessCardListActivity, dto)
                }


            }

        }

        /**
         * Adds one row for the header when any card was used today.
         */
        override fun getItemCount(): Int = dataSet.size + (if (hasAccessToday) 1 else 0)

        /**
         * Stops at the first card whose last entry falls today; an empty array or cards with no
         * last entry give false.
         */
        private fun hasAccessToday(cards: Array<VirtualAccessSingleton.Card>): Boolean {
            var hasAccessToday = false

            for (card in cards) {
                if (card.ultimoIngresso != null && DateUtils.isToday(card.ultimoIngresso.timeInMillis)) {
                    hasAccessToday = true
                    break
                }
            }
            return hasAccessToday
        }
    }

    companion object {
        const val ITEM_HEADER = 0
        const val ITEM_CARD = 1
        /**
         * Launches the list with a plain intent that carries no extras, since the cards come from
         * VirtualAccessSingleton.
         */
        fun start(context: Context) {
            val intent = Intent(context, VirtualAccessCardListActivity::class.java)
            context.startActivity(intent)
        }
    }

}
