/*
 * Shows the card repository's cards as one text, with one contract id per line, or an empty-state
 * string when there are none. The subscription is made in onViewCreated before load() is called,
 * so the reloaded list reaches the text view. The subscription is cleared with the view.
 */
package at.privatra.sdk.ui.features.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.stateViewModel

/**
 * The card screen: lists the wallet's cards.
 */
internal class BCUiCardFragment : Fragment(), KoinComponent {
    private val viewModel: BCUiCardViewModel by stateViewModel()
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, ahead of the view model's first lookup in onViewCreated.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = ViewCompat.requireViewById<TextView>(view, R.id.bcui_card_list)
        // A card without a contract id gives an empty line: ids "A" and null give "A\n".
        viewDisposables.add(viewModel.cards.observeOn(AndroidSchedulers.mainThread()).subscribe { cards ->
            list.text = if (cards.isEmpty()) getString(R.string.bcui_card_empty) else cards.joinToString("\n") { it.contractId.orEmpty() }
        })
        // Called after subscribing and on every view creation, so each new view reloads the cards.
        viewModel.load()
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }
}
