/*
 * A context-menu group for the CodeGhost tool window's tabs, hidden in every other tool window.
 * getChildren finds the tab that was clicked, or else the selected tab, and builds one action per
 * tab operation. Each action passes its key, the tab's panel id and any input to
 * CodeGhostToolWindowFactory.panelAction.
 */
package cn.ixtadex.codeghost;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.impl.content.BaseLabel;
import com.intellij.openapi.wm.impl.content.ContentTabLabel;
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi;
import com.intellij.ui.content.Content;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class CodeGhostTabActions extends ActionGroup implements DumbAware {
    /**
     * Both update and getChildren read tool window and content UI objects, so they run on the
     * event dispatch thread.
     */
    @Override public @NotNull ActionUpdateThread getActionUpdateThread(){return ActionUpdateThread.EDT;}
    @Override public void update(@NotNull AnActionEvent event){
        ToolWindow toolWindow=event.getData(PlatformDataKeys.TOOL_WINDOW);
        event.getPresentation().setEnabledAndVisible(toolWindow!=null&&toolWindow.getId().equals("CodeGhost"));
    }
    @Override public AnAction @NotNull [] getChildren(AnActionEvent event){
        if(event==null||event.getProject()==null)return EMPTY_ARRAY;ToolWindow toolWindow=event.getData(PlatformDataKeys.TOOL_WINDOW);
        if(toolWindow==null||!toolWindow.getId().equals("CodeGhost"))return EMPTY_ARRAY;
        BaseLabel label=event.getData(ToolWindowContentUi.SELECTED_CONTENT_TAB_LABEL);
        // The right-clicked tab label comes first, so the actions act on that tab even when a
        // different tab is selected.
        Content content=label instanceof ContentTabLabel contentLabel?contentLabel.getContent():toolWindow.getContentManager().getSelectedContent();
        if(content==null)return EMPTY_ARRAY;Project project=event.getProject();String panel=CodeGhostToolWindowFactory.panelId(content);
        var actions=new ArrayList<AnAction>();
        // Each pair holds the key sent to panelAction and the menu text. Only rename asks for
        // input, prefilled with the tab's current name; cancelling returns null and does nothing,
        // and the other actions pass an empty string. An IllegalArgumentException from panelAction
        // is shown as an info message instead of propagating.
        for(var spec:new String[][]{{"rename","重命名标签页"},{"duplicate","复制标签页"},{"moveLeft","标签左移"},{"moveRight","标签右移"},{"reopen","恢复关闭的标签"}})
            actions.add(DumbAwareAction.create(spec[1],e->{try{String input=spec[0].equals("rename")?Messages.showInputDialog(project,"标签页名称","重命名标签页",null,content.getDisplayName(),null):"";if(input==null)return;CodeGhostToolWindowFactory.panelAction(project,spec[0],panel,input);}catch(IllegalArgumentException exception){Messages.showInfoMessage(project,exception.getMessage(),"CodeGhost");}}));
        return actions.toArray(AnAction[]::new);
    }
}
