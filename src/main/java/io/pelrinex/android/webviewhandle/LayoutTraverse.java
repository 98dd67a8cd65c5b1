/*
 * Walks a view tree in pre-order for a Processor supplied by the caller. visit hands each view to
 * process before recursing into its children in index order. traverse calls traverseEnd only after
 * the whole tree has been visited, so the processor can finish work it built up view by view.
 */
package io.pelrinex.android.webviewhandle;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree depth first, handing every view (the root included) to the processor, then
 * calls traverseEnd once with the root.
 */
public class LayoutTraverse {

    private final Processor mProcessor;

    private LayoutTraverse(Processor processor) {
        mProcessor = processor;
    }

    public static LayoutTraverse build(Processor processor) {
        return new LayoutTraverse(processor);
    }

    public void traverse(ViewGroup root) {
        visit(root);
        mProcessor.traverseEnd(root);
    }

    private void visit(View view) {
        mProcessor.process(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visit(group.getChildAt(i));
            }
        }
    }

    public interface Processor {
        void process(View view);

        void traverseEnd(ViewGroup root);
    }
}
