/*
 * Rebuilds this RelativeLayout's children from a CKNavigationItem each time presentNavigationItem
 * is called. It clears the bar first. It places the item's left view, or its back button when no
 * left view is set, against the left edge, and the right view against the right edge. It then adds
 * a title view between them, which is either the item's own view or one inflated from the item's
 * title text. Each view is detached from any earlier parent before it is added, so the views an
 * item holds can move from one bar instance to the next.
 */
package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltanex.android.R;

public class CKNavigationBar extends RelativeLayout
{
    /**
     * Constructor.
     * 
     * @param context The associated context.
     */
    public CKNavigationBar(Context context)
    {
        super(context);
    }

    /**
     * Constructor.
     * 
     * @param context The associated context.
     * @param attrs The collection of attributes associated with the view.
     */
    public CKNavigationBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor.
     * 
     * @param context The associated context.
     * @param attrs The collection of attributes associated with the view.
     * @param defStyle An instance handle for theming purposes.
     */
    public CKNavigationBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Present the given navigation item.
     * 
     * @param navigationItem The navigation item to present.
     * @param presentationMode The presentation mode.
     * @param animated Whether or not to present the navigation item with an animation.
     */
    public void presentNavigationItem(CKNavigationItem navigationItem, CKNavigationController.PresentationMode presentationMode, boolean animated)
    {
        // The bar is rebuilt from scratch on every call, so views from a previously presented item
        // are dropped before the new ones are laid out.
        this.removeAllViews();

        View titleView = navigationItem.getTitleView();
        // A title view is inflated only when the item supplies none but has a title string or a
        // positive resource identifier; with neither, the bar shows no title. Dialog presentation
        // mode selects the dialog variant of the title layout.
        if(titleView == null && (navigationItem.getTitle() != null || navigationItem.getTitleIdentifier() > 0))
        {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            titleView = li.inflate(presentationMode == CKNavigationController.PresentationMode.PresentationModeDialog ? R.layout.ck_navigation_bar_title_view_dialog : R.layout.ck_navigation_bar_title_view, null);
            TextView textView = (TextView)titleView.findViewById(R.id.title_view_title);
            // In the CKNavigationItem shown, getTitle already resolves a positive identifier to
            // its string, so an item with only an identifier set also has its text set here.
            if(navigationItem.getTitle() != null)
            {
                textView.setText(navigationItem.getTitle());
            }
            else
            {
                textView.setText(navigationItem.getTitleIdentifier());
            }
        }

        // Fallback id for the left slot, used when the view has no positive id of its own; the
        // title's RIGHT_OF rule needs a concrete id to refer to. The same params serve the left
        // view or the back button, since only one of them is placed.
        int leftViewId = 3;
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        if(navigationItem.getLeftView() != null)
        {
            // A view can have only one parent, and addView throws for a view that is still
            // attached, so the view is first removed from whatever bar held it before.
            ViewGroup parent = (ViewGroup)navigationItem.getLeftView().getParent();
            if(parent != null)
            {
                parent.removeView(navigationItem.getLeftView());
            }

            navigationItem.getLeftView().setLayoutParams(leftParams);
            // The view's own positive id is kept. A view with id 0 or -1 is given 3, and writing
            // the id back makes the RIGHT_OF rule below match it.
            leftViewId = navigationItem.getLeftView().getId() > 0 ? navigationItem.getLeftView().getId() : leftViewId;
            navigationItem.getLeftView().setId(leftViewId);
            addView(navigationItem.getLeftView());
        }
        else if(navigationItem.getBackButtonView() != null)
        {
            ViewGroup parent = (ViewGroup)navigationItem.getBackButtonView().getParent();
            if(parent != null)
            {
                parent.removeView(navigationItem.getBackButtonView());
            }
            navigationItem.getBackButtonView().setLayoutParams(leftParams);
            leftViewId = navigationItem.getBackButtonView().getId() > 0 ? navigationItem.getBackButtonView().getId() : leftViewId;
            navigationItem.getBackButtonView().setId(leftViewId);            
            addView(navigationItem.getBackButtonView());
        }
        else
        {
            // -1 marks an empty left slot, so the title gets no RIGHT_OF rule and can extend to
            // the left edge.
            leftViewId = -1;
        }

        // Same scheme as the left slot, with fallback 4 so that it differs from the left fallback
        // 3 when neither view has its own id.
        int rightViewId = 4;        
        if(navigationItem.getRightView() != null)
        {
            ViewGroup parent = (ViewGroup)navigationItem.getRightView().getParent();
            if(parent != null)
            {
                parent.removeView(navigationItem.getRightView());
            }

            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            navigationItem.getRightView().setLayoutParams(rightParams);
            rightViewId = navigationItem.getRightView().getId() > 0 ? navigationItem.getRightView().getId() : rightViewId; 
            navigationItem.getRightView().setId(rightViewId);
            addView(navigationItem.getRightView());
        }
        else
        {
            // -1 marks an empty right slot, so the title gets no LEFT_OF rule.
            rightViewId = -1;
        }

        if(titleView != null)
        {
            // The item's own title view may still be attached to a bar built by an earlier call.
            ViewGroup parent = (ViewGroup)titleView.getParent();
            if(parent != null)
            {
                parent.removeView(titleView);
            }

            // The fill-parent width is bounded by the side rules. For example, with both slots
            // filled the title spans from the left view's right edge to the right view's left
            // edge, and with neither filled it spans the whole bar.
            RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            if(leftViewId > 0)
            {
                titleViewParams.addRule(RelativeLayout.RIGHT_OF, leftViewId);
            }
            if(rightViewId > 0)
            {
                titleViewParams.addRule(RelativeLayout.LEFT_OF, rightViewId);
            }
            titleViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleView.setLayoutParams(titleViewParams);
            // The title is added last, after the side views whose ids its rules reference.
            addView(titleView);
        }
    }
}
