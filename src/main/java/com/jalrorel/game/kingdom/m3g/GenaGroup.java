/*
 * Scene-graph node that holds an ordered list of children. Adding and removing a child sets its
 * parent link, updates a size counter, and registers or unregisters the child's meshes when the
 * group is in the rendered world. Transform calculation walks the tree top-down. Each group
 * combines its composite transform with its parent's, either by array multiply or on the GL matrix
 * stack. It recurses only when the parent, its own transform or a child has changed, tracked by
 * the childComTrChanged and renderTransChanged flags. find, animate, render and duplicate also
 * recurse over the children.
 */
package com.jalrorel.game.kingdom.m3g;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GenaGroup extends GenaNode {
    /**
     * size must match this list's length. Only addChild and removeChild update both, and find
     * loops up to size.
     */
    List<GenaNode> children = new ArrayList<GenaNode>();
    /**
     * Holds this group's combined transform, which is passed down to every child in calculate.
     */
    private float[] genaGroupCompositeTransform = new float[16];
    
    protected int size = 0;
    /**
     * Starts true so the first calculate pass always recurses into the children.
     */
    protected boolean childComTrChanged = true;

    
    /**
     * The same node can be added twice; it then appears twice and size counts both. Marking
     * childComTrChanged also calls notifyParentAboutTrChanged, so ancestors recompute on the next
     * pass.
     */
    public void addChild(GenaNode chield) {
        children.add(chield);
        chield.setParent(this);
        
        size++;
        if (isInWorldToRender()) {
            chield.addObject3DToMeshList();
        }
        setChildComTrChanged(true);
    }
    
    public GenaNode getChild(int index) {
        return children.get(index);
    }
    
    /**
     * remove drops only the first occurrence. size is decremented only when an element was
     * actually removed.
     */
    public void removeChild(GenaNode chield) {
        if (size > 0) {
            boolean wasSuchElement = children.remove(chield);

            if (wasSuchElement) {
                chield.setParent(null);
                 if (isInWorldToRender()) {
                    chield.removeObject3DFromMeshList();
                }
                size--;
            }
        }
    }
    
    public int getChildCount() {
        return size;
    }
    
    public void setChildComTrChanged(boolean childComTrChanged) {
        this.childComTrChanged = childComTrChanged;
        notifyParentAboutTrChanged();
    }  
    
    
    /**
     * Method finds child node recursively with such "userID"
     * @param usID userID of child which the method is searching for
     * @return GenaNode with such userID if it exists, otherwise it returns null
     */
    @Override
    public GenaNode find(int usID) {
        if (userID == usID) {            
            return this;
        }
        GenaNode found = null;
        // Searches depth-first in child order after checking this group itself, and returns the
        // first match.
        for (int i = 0; i < size; i++) {            
            found = getChild(i).find(usID);
            
            if (found != null) {
                return found;
            }
        }
        return null;
    }    
    
    @Override
    public void setRenderingEnable(boolean renderingEnable) {
        super.setRenderingEnable(renderingEnable);
    }
    
    public void addObject3DToMeshList() {
        for (GenaNode child : children) {
            child.addObject3DToMeshList();
        }
    }

    public void removeObject3DFromMeshList() {
        for (GenaNode child : children) {
            child.removeObject3DFromMeshList();
        }
    }
    
    /**
     * Method calls animation for child nodes if they are animated.
     * @param time current time for animation reference
     */
    @Override
    public void animate(double time) {
       for (GenaNode child : children) {
            child.animate(time);
        }
    }
    
     /**
      * Static scratch for the local composite transform. The multiply consumes it before the child
      * loop, so children overwriting it during recursion does not change this group's result.
      */
     private static float[] temp1F16 = new float[16];     
    
     /**
      * Snapshot of renderTransChanged taken before the children run. It tells them whether this
      * group itself moved.
      */
     protected boolean renderTransWasChanged;

    @Override
    protected void calculate(float[] compositeParentTransform, boolean newParentTransform) {
        // Recomputes only when rendering is enabled and the parent, this group, or a descendant
        // has changed.
        if (isRenderingEnabled() && (newParentTransform || renderTransChanged || childComTrChanged)) {
            renderTransWasChanged = renderTransChanged;
            
            getCompositeTransform(temp1F16);
            // Combines this group's local composite with the parent's into
            // genaGroupCompositeTransform.
            MatrixUtils.multiplyMatrixes(temp1F16, compositeParentTransform, genaGroupCompositeTransform);
            for (GenaNode child : children) {
                // A change that comes only from a descendant passes false here, so unchanged
                // siblings can skip their own recomputation.
                child.calculate(genaGroupCompositeTransform, newParentTransform || renderTransWasChanged);
            }
        // to begin changes in the next step
        childComTrChanged = false;
        renderTransChanged = false;
        } else if (newParentTransform) {
            renderTransChanged = true;
        }
    }

    /**
     * Calculates children transforms on the GL matrix stack
     * @param gl OpenGl ES pipeline
     */
    @Override
    protected void calculate(GL11 gl, boolean newParentTransform) {
        if (isRenderingEnabled() && (newParentTransform || renderTransChanged ||  childComTrChanged)) {
            // The push/pop pair around the children undoes whatever getCompositeTransform(gl)
            // changes on the matrix stack. Each sibling therefore starts from the same parent
            // matrix.
            gl.glPushMatrix();
            renderTransWasChanged = renderTransChanged;
            getCompositeTransform(gl);
            for (GenaNode child : children) {
                child.calculate(gl, newParentTransform || renderTransWasChanged);
            }
        childComTrChanged = false;
        renderTransChanged = false;
        gl.glPopMatrix();
        } else if (newParentTransform) {
            renderTransChanged = true;
        }
    }
    
    /**
     * Renders every child if rendering of this group is enabled
     * @param gl OpenGl ES pipeline
     */
    @Override
    protected void render(GL10 gl) {
        // A disabled group skips its whole subtree.
        if (isRenderingEnabled()) {
            for (GenaNode child : children) {
                child.render(gl);
            }
        }
    }

    @Override
    public GenaNode duplicate() {
        // Deep copy: each child is duplicated and attached with addChild, so the copies get parent
        // links and size is counted.
        GenaGroup duplicatedGroup = new GenaGroup();
        duplicatedGroup.setUserID(userID);
        duplicatedGroup.setTranslation3F(translation);
        duplicatedGroup.setOrientation(orientationMatrix);
        duplicatedGroup.setScale(scale[0], scale[1], scale[2]);

        for (GenaNode child : children) {
            duplicatedGroup.addChild(child.duplicate());
        }
        return duplicatedGroup;
    }
}
