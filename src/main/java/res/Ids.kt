package res

import com.torteren.screen.on.off.shake.lock.unlock.R

// The app's R classes under the names that PreferencesActivity and TermsDialog use.
typealias ViewIds = R.id
typealias LayoutIds = R.layout
typealias SoundIds = R.raw
typealias StringIds = R.string
typealias DrawableIds = R.drawable
