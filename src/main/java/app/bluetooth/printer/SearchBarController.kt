package app.bluetooth.printer

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SearchView
import com.dortabex.cashier.R

/**
 * Switches a SearchView between a collapsed state with its tip view showing and an expanded
 * full-width state, and forwards typed text to onSearch. Tapping the tip view or the search icon
 * expands it, and the close button restores the tip, clears the query and collapses it to
 * wrap-content width.
 */
class SearchBarController (context: AppCompatActivity, private val onSearch: (q: String)->Unit) {
    private val searchView: SearchView = context.findViewById<SearchView>(R.id.card_search)

    init {
        val cardSearch = context.findViewById<View>(R.id.card_search_tip)
        cardSearch.setOnClickListener {
            it.visibility = View.GONE
            searchView.isIconified = false
            searchView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Framework-internal ids are looked up by their name string, because the SearchView's
        // inner buttons have no app id.
        val clsBtnId = context.resources.getIdentifier("android:id/search_button", null, null)
        searchView.findViewById<View>(clsBtnId).setOnClickListener {
            cardSearch.visibility = View.GONE
            searchView.isIconified = false
            searchView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val cnoBtnId = context.resources.getIdentifier("android:id/search_close_btn", null, null)
        searchView.findViewById<View>(cnoBtnId).setOnClickListener {
            cardSearch.visibility = View.VISIBLE
            // The query is cleared with submit=false, and the cleared text still passes through
            // onQueryTextChange to onSearch.
            searchView.setQuery("", false)
            searchView.isIconified = true
            searchView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Each non-null change is forwarded, an empty string included, so clearing the
                // field can reset the results.
                if (newText != null) onSearch(newText)
                return newText != null
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to the SearchView's default behavior.
                return false
            }
        })
    }
}
