/*
 * A marker presenter type for the character pages; it adds nothing to BasePresenter.
 */
package com.belvatia.activity.ui.word.knowcharacterstool.charactersdetail

import com.belvatia.activity.ui.base.BasePresenter

interface KnowCharactersBasePresenter : BasePresenter
