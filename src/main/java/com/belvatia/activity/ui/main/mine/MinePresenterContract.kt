package com.belvatia.activity.ui.main.mine

import com.belvatia.activity.ui.base.BasePresenter

/**
 * 个人界面 Presenter统一入口
 */
interface MinePresenterContract : BasePresenter
