/*
 * Per-project session state kept in the workspace file, as a tree of Data nodes. The top-level
 * node is the current panel and conversation, with other conversations and panels nested as Data
 * of their own, plus a list of recent sessions. remember records a session under its
 * prompt-derived title. loadState runs normalize, which works recursively, before adopting loaded
 * data, so nulls, oversize strings, bad ids and duplicate ids are repaired first.
 */
package cn.ixtadex.codeghost;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@State(name="CodeGhostProjectSession",storages=@Storage("$WORKSPACE_FILE$"))
public final class CodeGhostProjectState implements PersistentStateComponent<CodeGhostProjectState.Data> {
    /**
     * One shape serves both the top-level node and the nested conversations and panels, so
     * normalize can recurse into children with the same rules.
     */
    public static final class Data {
        volatile public String sessionId=""; public String model=""; public String providerId=""; public String routeRevision=""; public String reasoning=""; public String draft="";
        public String queueJson="[]"; public String attachmentJson="[]"; public String draftAttachmentsJson="[]";
        public String referenceJson="[]";
        /**
         * Each new Data gets a fresh random panel and conversation id, so separately created nodes
         * do not share ids.
         */
        public String panelId=UUID.randomUUID().toString();
        public boolean panelOpen=true; public int panelNumber=1; public int nextPanelNumber=1; public String panelTitle="";
        public String conversationId=UUID.randomUUID().toString(); public String selectedConversationId=""; public String conversationTitle="";
        public boolean conversationOpen=true; public long conversationClosedAt;
        public List<String> conversationOrder=new ArrayList<>();
        public List<Data> conversations=new ArrayList<>();
        public String selectedPanelId=""; public List<String> panelOrder=new ArrayList<>();
        public long closedAt; public List<Data> panels=new ArrayList<>();
        public List<SessionEntry> sessions=new ArrayList<>();
    }
    public static final class SessionEntry { public SessionEntry(){} public SessionEntry(String id,String title){this.id=id;this.title=title;updatedAt=System.currentTimeMillis();} public String id="";public String title="";public long updatedAt;public String providerId="";public String model="";public String routeRevision="";public String reasoning=""; }
    /**
     * Ignores sessions whose id is not 1–256 chars of letters, digits, _ or -. It removes any
     * older entry with the same id before adding the new one at the front, so an id appears once
     * and the newest comes first. The list is capped at 30. The title collapses line-break runs to
     * one space and keeps 60 chars, so "  fix\r\nbug " becomes "fix bug".
     */
    public static void remember(Data data,String prompt){if(data.sessionId==null||!data.sessionId.matches("[A-Za-z0-9_-]{1,256}"))return;data.sessions.removeIf(s->s.id.equals(data.sessionId));String title=prompt.strip().replaceAll("[\\r\\n]+"," ");var entry=new SessionEntry(data.sessionId,title.substring(0,Math.min(60,title.length())));data.conversationTitle=entry.title;entry.providerId=data.providerId;entry.model=data.model;entry.routeRevision=data.routeRevision;entry.reasoning=data.reasoning;data.sessions.addFirst(entry);if(data.sessions.size()>30)data.sessions.subList(30,data.sessions.size()).clear();}

    private Data data=new Data();
    @Override public @NotNull Data getState(){return data;}
    /**
     * Normalizing before the field is assigned means getState never returns data that skipped
     * these checks.
     */
    @Override public void loadState(@NotNull Data state){normalize(state);data=state;}

    private static void normalize(Data d){
        // An invalid providerId also clears model, since the model is kept only with a valid
        // provider. reasoning must be one of the listed values or becomes empty. A draft over 128
        // Ki chars is dropped, not cut.
        if(d.sessionId==null)d.sessionId="";if(d.model==null)d.model="";if(d.providerId==null||!d.providerId.matches("[A-Za-z0-9_-]{1,256}")){d.providerId="";d.model="";}if(d.routeRevision==null)d.routeRevision="";if(d.reasoning==null||!List.of("","inherit","off","on","低","中","高","超高","最高","极限").contains(d.reasoning))d.reasoning="";if(d.draft==null||d.draft.length()>128*1024)d.draft="";
        // Oversize JSON strings are replaced whole by an empty array rather than truncated.
        if(d.queueJson==null||d.queueJson.length()>2_000_000)d.queueJson="[]";
        if(d.attachmentJson==null||d.attachmentJson.length()>8_000_000)d.attachmentJson="[]";
        if(d.draftAttachmentsJson==null||d.draftAttachmentsJson.length()>100_000)d.draftAttachmentsJson="[]";
        if(d.referenceJson==null||d.referenceJson.length()>500_000)d.referenceJson="[]";
        if(d.panelId==null||!d.panelId.matches("[A-Za-z0-9-]{1,80}"))d.panelId=UUID.randomUUID().toString();
        if(d.panelTitle==null)d.panelTitle="";
        if(d.conversationId==null||!d.conversationId.matches("[A-Za-z0-9-]{1,80}"))d.conversationId=UUID.randomUUID().toString();
        if(d.selectedConversationId==null)d.selectedConversationId="";
        if(d.conversationTitle==null)d.conversationTitle="";
        if(d.conversations==null)d.conversations=new ArrayList<>();
        if(d.conversationOrder==null)d.conversationOrder=new ArrayList<>();
        // Nulls and self-references are dropped and at most 63 are kept, which with the top-level
        // conversation makes 64, the same cap applied to conversationOrder.
        d.conversations=new ArrayList<>(d.conversations.stream().filter(v->v!=null&&v!=d).limit(63).toList());
        var visibleConversationIds=new HashSet<String>();
        visibleConversationIds.add(d.conversationId);
        var visiblePanelIds=new HashSet<String>();
        visiblePanelIds.add(d.panelId);
        for(var conversation:d.conversations){
            // Children lose their own nested lists before recursion, so conversations nest only
            // one level deep and the recursion ends.
            conversation.conversations=new ArrayList<>();
            conversation.panels=new ArrayList<>();
            // A closed child keeps its flag: the forcing rule below is for the container, and
            // would otherwise reopen every closed conversation on load.
            boolean open=conversation.conversationOpen;normalize(conversation);conversation.conversationOpen=open;
            // The sets are seeded with the top-level ids, so a child that collides with the parent
            // or with an earlier sibling gets a fresh UUID.
            if(!visibleConversationIds.add(conversation.conversationId)){
                conversation.conversationId=UUID.randomUUID().toString();
                visibleConversationIds.add(conversation.conversationId);
            }
            if(!visiblePanelIds.add(conversation.panelId)){
                conversation.panelId=UUID.randomUUID().toString();
                visiblePanelIds.add(conversation.panelId);
            }
        }
        // The order keeps only ids that exist after repair, each once, and at most 64.
        d.conversationOrder=new ArrayList<>(d.conversationOrder.stream()
                .filter(visibleConversationIds::contains).distinct().limit(64).toList());
        // Control characters, including CR and LF, become spaces after stripping, and the title is
        // then cut to 120 chars.
        d.conversationTitle=d.conversationTitle.strip().replaceAll("[\\r\\n\\p{Cntrl}]"," ");
        if(d.conversationTitle.length()>120)d.conversationTitle=d.conversationTitle.substring(0,120);
        // conversationOpen is forced true whenever ConversationLifecycle.entries reports nothing
        // for this container.
        if(ConversationLifecycle.entries(d).isEmpty())d.conversationOpen=true;
        // panelNumber is at least 1. Sessions keep only non-null entries with a valid id and a
        // title, up to 30.
        d.panelTitle=d.panelTitle.strip().replaceAll("[\\r\\n\\p{Cntrl}]"," ");if(d.panelTitle.length()>80)d.panelTitle=d.panelTitle.substring(0,80);d.panelNumber=Math.max(1,d.panelNumber);if(d.selectedPanelId==null)d.selectedPanelId="";if(d.panelOrder==null)d.panelOrder=new ArrayList<>();if(d.sessions==null)d.sessions=new ArrayList<>();d.sessions=new ArrayList<>(d.sessions.stream().filter(v->v!=null&&v.id!=null&&v.id.matches("[A-Za-z0-9_-]{1,256}")&&v.title!=null).limit(30).toList());
        // Panels are taken from a copy, with nulls and self dropped, up to 64. Each loses its
        // nested panels, is normalized, and gets a new id if it repeats one already seen. Numbers
        // are forced to rise strictly from the parent's: with a parent at 1 and children at 3, 2,
        // 2, the children become 3, 4, 5 and nextPanelNumber is at least 5.
        List<Data> panels=d.panels==null?List.of():new ArrayList<>(d.panels);d.panels=new ArrayList<>();Set<String>ids=new HashSet<>();ids.add(d.panelId);int number=d.panelNumber;for(var p:panels.stream().filter(v->v!=null&&v!=d).limit(64).toList()){p.panels=new ArrayList<>();normalize(p);d.panels.add(p);if(!ids.add(p.panelId))p.panelId=UUID.randomUUID().toString();ids.add(p.panelId);if(p.panelNumber<=number)p.panelNumber=number+1;number=p.panelNumber;}d.nextPanelNumber=Math.max(d.nextPanelNumber,number);
    }
}
