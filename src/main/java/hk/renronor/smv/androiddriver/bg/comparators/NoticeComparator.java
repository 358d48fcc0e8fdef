/*
 * Sorts notice comments newest first by createAt, with undated notices placed after every dated
 * one.
 */
package hk.renronor.smv.androiddriver.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.github.GetGistsCommentsDTO;

import java.util.Comparator;

/**
 * Newest notice first; notices without a date go last.
 */
public class NoticeComparator implements Comparator<GetGistsCommentsDTO.Comment> {
    @Override
    public int compare(GetGistsCommentsDTO.Comment _a, GetGistsCommentsDTO.Comment _b) {
        if (_a.createAt == null || _b.createAt == null) {
            // Reached only when a date is null: a null alone gives 1 and sorts after b, b null
            // alone gives -1, and both null give 0.
            return (_a.createAt == null ? 1 : 0) - (_b.createAt == null ? 1 : 0);
        }
        return _b.createAt.compareTo(_a.createAt);
    }
}
