package cn.dradavo.mapzone.fragment;

/**
 * The fuzzy search in the bottom container, for layout modes other than the right-side one.
 */
public class FuzzySearchBottomFragment extends FuzzySearchFragment {
}
