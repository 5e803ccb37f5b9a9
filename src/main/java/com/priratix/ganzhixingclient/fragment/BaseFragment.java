/*
 * Base class that fixes how a fragment builds its view. onCreateView stores the result of
 * createView in rootView, then calls findViews, setListeners and initData in that order.
 * Subclasses can therefore look up views with findView before wiring listeners and loading data.
 */
package com.priratix.ganzhixingclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends android.support.v4.app.Fragment {

    protected abstract void findViews();

    protected abstract void setListeners();

    protected abstract void initData();

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle);

    public View rootView;

    /**
     * 显示操作错误消息
     */
    public void showToast(String msg) {
        // A null or empty message is replaced by a notice that the feature is not yet available.
        if (msg == null || msg.length() == 0) {
            msg = "功能尚未开发,敬请期待";
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = createView(inflater, container, savedInstanceState);
        findViews();
        setListeners();
        initData();
        return rootView;
    }

    /**
     * Unchecked cast to whatever type the caller assigns to. It only works after createView has
     * set rootView.
     */
    public <T> T findView(int id) {
        return (T) rootView.findViewById(id);
    }
}
