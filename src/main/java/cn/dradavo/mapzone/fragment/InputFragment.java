package cn.dradavo.mapzone.fragment;

/**
 * State 8, the bottom coordinate input of the collect tool: the same typed-XY page as
 * NavigationInputFragment, shown by the page state instead of the create tool bar.
 */
public class InputFragment extends NavigationInputFragment {
}
