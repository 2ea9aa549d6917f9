/*
 * A settings page that edits the application-wide CodeGhost settings. createComponent builds a
 * form with the executable path, the run-time spinner and the permission combo, then calls reset
 * to fill it from CodeGhostSettings state. isModified compares the form with that state, apply
 * checks the form and writes it back, and disposeUIResources drops the fields. The combo's labels
 * and MODES share positions, so a selected index maps straight to a stored mode string.
 */
package cn.ixtadex.codeghost;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jetbrains.annotations.NotNull;

public final class CodeGhostConfigurable implements Configurable {
    /**
     * The order must match the combo labels in createComponent, because the selected index is used
     * directly as an index into this array, and a stored mode is turned back into an index through
     * it.
     */
    private static final String[] MODES = {"confirm-changes","safe","ask-all","read-only","plan","fullauto"};
    private TextFieldWithBrowseButton executable;
    private JSpinner minutes;
    private JComboBox<String> permission;

    @Override
    public @NotNull String getDisplayName() { return "CodeGhost"; }

    @Override
    public JComponent createComponent() {
        executable = new TextFieldWithBrowseButton();
        executable.addBrowseFolderListener(null, FileChooserDescriptorFactory.singleFile().withTitle("选择 CodeGhost 运行程序"));
        // Starts at 360 within 1–1440 and steps by 30, the same range that
        // CodeGhostSettings.loadState clamps to.
        minutes = new JSpinner(new SpinnerNumberModel(360,1,1440,30));
        permission = new JComboBox<>(new String[]{"每次更改前确认","自动允许安全操作","手动审批全部工具","只读分析","先看计划","放手去做"});
        JPanel panel = new JPanel(new GridLayout(0,1,0,JBUI.scale(10)));
        panel.add(new JLabel("CodeGhost 可执行文件"));panel.add(executable);
        panel.add(new JLabel("单次最长运行时间（分钟，1–1440）"));panel.add(minutes);
        panel.add(new JLabel("默认权限策略"));panel.add(permission);
        panel.add(new JLabel("命令、删除、预算和项目强制审批不会被会话授权跳过。"));
        panel.add(new JLabel("模型和密钥沿用桌面版设置；插件不单独保存密钥。"));
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(JBUI.Borders.empty(16));wrapper.add(panel, BorderLayout.NORTH);
        // reset runs before returning so the new form shows the stored values instead of empty
        // defaults.
        reset();return wrapper;
    }

    @Override
    public boolean isModified() {
        var state = CodeGhostSettings.getInstance().getState();
        // The text is trimmed before comparing, as apply trims before storing, so trailing spaces
        // alone never mark the page as modified.
        return !state.executable.equals(executable.getText().trim())
                || state.maxMinutes != (Integer) minutes.getValue()
                || !state.permissionMode.equals(MODES[permission.getSelectedIndex()]);
    }

    @Override
    public void apply() throws ConfigurationException {
        String value = executable.getText().trim();
        // An empty path is accepted and stored as empty. A non-empty path must be absolute and
        // must not end in bat, cmd, ps1 or sh in any case, so "C:\\x\\run.CMD" is rejected.
        // Because the checks come first, a throw leaves the state untouched.
        if (!value.isEmpty()) try {
            var path = Path.of(value);
            if(!path.isAbsolute()||value.matches("(?i).*\\.(bat|cmd|ps1|sh)$")) throw new ConfigurationException("请选择官方 CodeGhost 可执行文件的绝对路径，不支持脚本");
        } catch (InvalidPathException exception) { throw new ConfigurationException("运行程序路径无效"); }
        var state = CodeGhostSettings.getInstance().getState();
        state.executable = value;state.maxMinutes = (Integer) minutes.getValue();state.permissionMode = MODES[permission.getSelectedIndex()];
    }

    @Override
    public void reset() {
        var state = CodeGhostSettings.getInstance().getState();
        executable.setText(state.executable);minutes.setValue(state.maxMinutes);
        // An unknown stored mode gives indexOf -1, which is clamped to 0 and selects
        // "confirm-changes".
        permission.setSelectedIndex(Math.max(0,Arrays.asList(MODES).indexOf(state.permissionMode)));
    }

    @Override public void disposeUIResources() {if(executable!=null)executable.dispose();executable=null;minutes=null;permission=null;}
}
