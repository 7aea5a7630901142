/*
 * Represents one game piece on the match-3 field: it holds an id, frozen and block counters, state
 * and property bit flags, and drives one 3D mesh in the global scene. Animation calls such as
 * FallTo, Jump or Flare record m_Mode and start one of the time processes (mover, jumper, rotator,
 * frame animation), and Update advances them each frame. Those processes report back through
 * on_process_event, which sets or clears the run state, notifies the FieldElementListener, and
 * marks the matrix invalid so Update repositions the mesh afterwards. writeTo and readFrom persist
 * the id, data, counters, wave data and property word in matching order.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.animations.RapidMover2d;
import com.jalrorel.game.kingdom.games.mach3game.animations.frame_animation;
import com.jalrorel.game.kingdom.games.mach3game.animations.path_mover1d;
import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcessListener;
import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;
import com.jalrorel.game.kingdom.games.mach3game.utils.bit_flags;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.ElementMover;
import com.jalrorel.game.kingdom.util.GenaNodeToPoint;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;

import java.io.IOException;

public class FieldElement
  implements TimeProcessListener
{
  int m_Id;
  int m_Data;
  /**
   * Bits indexed by the PP_ constants; the whole word is exposed through GetProperties and
   * SetProperties and is saved by writeTo.
   */
  bit_flags m_Properties = new bit_flags();
  /**
   * Bits indexed by the ST_ constants; unset clears them all, and Update consumes
   * ST_INVALID_MATRIX.
   */
  bit_flags m_States = new bit_flags();
  /**
   * Holds one of the MD_ constants, set by each animation call and reset to MD_NONE by unset.
   */
  byte m_Mode;
  /**
   * Countdown where any value of 0 or more counts as frozen and -1, as set by unset, counts as
   * free; see DecFrozen.
   */
  byte m_Frozen;
  /**
   * Same countdown rule as m_Frozen, read by IsBlock and lowered by DecBlock.
   */
  byte m_Block;
  byte m_WaveData;
  frame_animation m_Animation = new frame_animation();
  frame_animation m_IdleAnimation = new frame_animation();
  RapidMover2d m_Mover = new RapidMover2d();
  path_mover1d m_Jumper = new path_mover1d();
  path_mover1d m_Rotator = new path_mover1d();
  FieldCell m_pCell;
  FieldElementListener m_pListener;
  /**
   * Multiplies the jumper position before it is added to the y coordinate in UpdateMatrix.
   */
  float m_JumpScale;
  /**
   * m_V and m_A are passed unchanged to every MoveTo2 call.
   */
  float m_V;
  float m_A;
  /**
   * Id of the mesh data currently loaded into elementMesh; getElementMesh compares against it to
   * skip reloading, and startMoveElement switches on it.
   */
  private int elementMeshId;
  GenaMesh elementMesh;
  public static final int ST_RUN = 0;
  public static final int ST_ANIMATE = 1;
  public static final int ST_BUSY = 2;
  public static final int ST_LOCK = 3;
  public static final int ST_SELECT = 4;
  public static final int ST_EMITTER = 5;
  public static final int ST_HINT = 6;
  public static final int ST_MARKER = 7;
  public static final int ST_INVALID_MATRIX = 8;
  public static final int MD_NONE = 0;
  public static final int MD_FALL_TO = 1;
  public static final int MD_FALL_IN = 2;
  public static final int MD_FALL_OUT = 3;
  public static final int MD_SWAP_MOVE = 4;
  public static final int MD_JUMP = 5;
  public static final int MD_FLARE = 6;
  public static final int MD_APPEAR = 7;
  public static final int MD_THAW = 8;
  public static final int MD_UNBLOCK = 9;
  public static final int PP_UNIQUE = 0;
  public static final int PP_MULTI = 1;
  /**
   * Path shared by the jumper and rotator: each value is half the previous one with the sign
   * flipped, ending at 0.
   */
  float[] g_fDampedOscPath = { 1.0F, -0.5F, 0.250000F, 0.0F };

  public FieldElement()
  {
    // unset runs first, so a new element starts invalid (id -1), unfrozen and unblocked, with no
    // cell or listener.
    unset();

    this.m_JumpScale = 4.0F;
    this.m_V = 0.3F;
    this.m_A = 0.0003F;

    this.m_Jumper.set_path(this.g_fDampedOscPath, this.g_fDampedOscPath.length);

    // Registering this as listener routes the processes' start, stop and update events to
    // on_process_event; the idle animation is not registered, so it never touches the run state.
    this.m_Mover.set_listener(this);
    this.m_Jumper.set_listener(this);
    this.m_Animation.set_listener(this);
    this.m_Rotator.set_listener(this);
    this.m_Rotator.set_path(this.g_fDampedOscPath, this.g_fDampedOscPath.length);

    elementMeshId = MD_NONE;

    // init mesh
    elementMesh = MeshLoader.getM_ElementMesh(MD_NONE);
                   CurrentData.gameWorld.addChild(elementMesh);               // adding to global scene
                 // The mesh stays hidden until UpdateMatrix first places it and turns rendering
                 // on.
                 elementMesh.setRenderingEnable(false);
  }

  /**
   * Copies game state from another element; the bit_flags objects are assigned by reference, so
   * state and property bits are shared with the source, while the animation processes are this
   * instance's own and report to it.
   */
  public FieldElement(FieldElement _element)
  {
    this.m_Id = _element.m_Id;
    this.m_States = _element.m_States;
    this.m_Properties = _element.m_Properties;
    this.m_Mode = _element.m_Mode;
    this.m_JumpScale = _element.m_JumpScale;
    this.m_V = _element.m_V;
    this.m_A = _element.m_A;

    this.m_pListener = _element.m_pListener;
    this.m_pCell = _element.m_pCell;
    this.m_Frozen = _element.m_Frozen;
    this.m_Block = _element.m_Block;

    this.m_Jumper.set_path(this.g_fDampedOscPath, this.g_fDampedOscPath.length);

    this.m_Mover.set_listener(this);
    this.m_Jumper.set_listener(this);
    this.m_Animation.set_listener(this);
    this.m_Rotator.set_listener(this);
    this.m_Rotator.set_path(this.g_fDampedOscPath, this.g_fDampedOscPath.length);
  }

  public int getCurrentElementMeshId()
  {
    return elementMeshId;
  }

  /**
   * Changes only the recorded id, not the mesh data, so a later getElementMesh with this same id
   * will not load any data.
   */
  public void setCurrentElementMeshId(int id)
  {
    elementMeshId = id;
  }

  /**
   * Loads the mesh data for id into the element's single mesh node only when it differs from the
   * recorded id, then records the id; the same node is returned for every id.
   */
  public GenaNode getElementMesh(int id)
  {
    if (elementMeshId != id)
    {
      elementMesh.setMeshData(MeshLoader.getM_ElementMeshData(id));
    }
    elementMeshId = id;
    return elementMesh;
  }

  void SetId(int _id)
  {
    this.m_Id = _id;
  }

  int GetId()
  {
    return this.m_Id;
  }

  /**
   * Valid means a non-negative id; unset stores -1.
   */
  boolean IsValid()
  {
    return this.m_Id >= 0;
  }

  int GetMode()
  {
    return this.m_Mode;
  }

  boolean IsRun()
  {
    return this.m_States.get(ST_RUN);
  }

  boolean IsSelect() {
    return this.m_States.get(ST_SELECT);
  }

  void SetSelect(boolean _val) {
    this.m_States.set(ST_SELECT, _val);
  }

  boolean IsEmitter() {
    return this.m_States.get(ST_EMITTER);
  }

  void SetEmitter(boolean _val) {
    this.m_States.set(ST_EMITTER, _val);
  }

  boolean IsBusy() {
    return this.m_States.get(ST_BUSY);
  }

  void SetBusy(boolean _val) {
    this.m_States.set(ST_BUSY, _val);
  }

  boolean IsLock() {
    return this.m_States.get(ST_LOCK);
  }

  void SetLock(boolean _val) {
    this.m_States.set(ST_LOCK, _val); }

  boolean IsHint() {
    return this.m_States.get(ST_HINT);
  }

  void SetHint(boolean _val) {
    this.m_States.set(ST_HINT, _val);
  }

  boolean IsMarker() {
    return this.m_States.get(ST_MARKER);
  }

  void SetMarker(boolean _val) {
    this.m_States.set(ST_MARKER, _val);
  }

  int GetProperties() {
    return this.m_Properties.m_data;
  }

  /**
   * Overwrites every property bit at once.
   */
  void SetProperties(int _val) {
    this.m_Properties.m_data = _val;
  }

  /**
   * True when any bit of the property word is set.
   */
  boolean IsProperties() {
    return this.m_Properties.m_data != 0;
  }

  /**
   * A counter of 0 still counts as frozen; only a negative value means free.
   */
  boolean IsFrozen() {
    return this.m_Frozen >= 0;
  }

  void SetFrozen(byte _val) {
    this.m_Frozen = _val;
  }

  byte GetFrozen() {
    return this.m_Frozen;
  }

  /**
   * Counts down while non-negative, so from 2 three calls give 1, 0, then -1, and only the last
   * leaves the element unfrozen; at -1 the value stays put and cannot wrap.
   */
  void DecFrozen() {
    if (this.m_Frozen >= 0) this.m_Frozen = (byte)(this.m_Frozen - 1);
  }

  boolean IsBlock() {
    return this.m_Block >= 0;
  }

  void SetBlock(byte _val) {
    this.m_Block = _val;
  }

  byte GetBlock() {
    return this.m_Block;
  }

  /**
   * Same rule as DecFrozen: the block ends only when the count drops from 0 to -1.
   */
  void DecBlock() {
    if (this.m_Block >= 0) this.m_Block = (byte)(this.m_Block - 1);
  }

  boolean IsUnique() {
    return this.m_Properties.get(PP_UNIQUE);
  }

  void SetUnique(boolean _val) {
    this.m_Properties.set(PP_UNIQUE, _val);
  }

  boolean IsMulti() {
    return this.m_Properties.get(PP_MULTI);
  }

  void SetMulti(boolean _val) {
    this.m_Properties.set(PP_MULTI, _val);
  }

  /**
   * Rotating means the rotator process is running.
   */
  boolean IsRotate() {
    return this.m_Rotator.is_run();
  }

  frame_animation GetIdleAnimation()
  {
    return this.m_IdleAnimation;
  }

  frame_animation GetAnimation()
  {
    return this.m_Animation;
  }

  void SetData(int _val) {
    this.m_Data = _val;
  }

  int GetData() {
    return this.m_Data;
  }

  public void SetWaveData(byte _val)
  {
    this.m_WaveData = _val;
  }

  byte GetWaveData()
  {
    return this.m_WaveData;
  }

  void SetCell(FieldCell _pCell) {
    this.m_pCell = _pCell;
  }

  public FieldCell GetCell() {
    return this.m_pCell;
  }

  void SetListener(FieldElementListener _pListener) {
    this.m_pListener = _pListener;
  }

  FieldElementListener GetListener() {
    return this.m_pListener;
  }

  /**
   * Only marks the mesh for repositioning; the work happens in the next Update.
   */
  void InvalidateMatrix() {
    this.m_States.set(ST_INVALID_MATRIX);
  }

  /**
   * Resets the element to an empty slot; m_Data, m_WaveData, the animation processes and the mesh
   * are left as they are.
   */
  void unset() {
    this.m_States.clear();
    this.m_Properties.clear();
    this.m_Mode = MD_NONE;
    this.m_pListener = null;
    this.m_pCell = null;
    this.m_Id = -1;
    this.m_Frozen = -1;
    this.m_Block = -1;
  }

  /**
   * Advances all five time processes by the same time step; InvalidateMatrix calls only set a
   * flag, so the mesh is repositioned at most once per Update.
   */
  void Update(float _time) {
    this.m_IdleAnimation.update(_time);
    this.m_Rotator.update(_time);
    this.m_Animation.update(_time);
    this.m_Jumper.update(_time);
    this.m_Mover.update(_time);

    // Checked after every process has advanced, so the matrix uses their final positions for this
    // step.
    if (this.m_States.get(ST_INVALID_MATRIX)) {
      UpdateMatrix();
      this.m_States.unset(ST_INVALID_MATRIX);
    }
  }

  /**
   * Builds the mesh pose from mover, jumper and rotator: x is the mover x minus genaXOffset, and y
   * is flipped around genaYOffset after the jump offset is added. With mover y 100, jumper
   * position 1.0 and m_JumpScale 4, y becomes genaYOffset minus 104.
   */
  void UpdateMatrix()
  {
    elementMesh.setTranslation(
            m_Mover.GetPosition().x - CurrentData.genaXOffset, 
            CurrentData.genaYOffset -
              (m_Mover.GetPosition().y + m_Jumper.get_position() * m_JumpScale));

    // The rotator position, scaled by 0.4, is treated as radians and turned about the z axis; a
    // position of 1.0 gives 0.4 rad, about 22.9 degrees.
    elementMesh.setOrientation((float) Math.toDegrees(m_Rotator.get_position() * 0.4F), 0, 0, 1F);

    // The first call makes the mesh visible after the constructor hid it.
    elementMesh.setRenderingEnable(true);
  }

  @Override
  public void on_process_event(int _event_id, TimeProcess _process) {
    // Start and stop events come from the mover or the jumper, or from the main animation while the mover
    // is idle, and they set or clear the run state and notify the listener; update events come only
    // from movement processes and mark the matrix for rebuilding.
    switch (_event_id) {
    case TimeProcess.EVENT_START:
      if (((_process != this.m_Animation) || (this.m_Mover.is_run())) && 
        (_process != this.m_Mover) && (_process != this.m_Jumper)) break;
      this.m_States.set(ST_RUN);
      // With no listener, the run flag still changes but no one is told.
      if(this.m_pListener == null) break;
      this.m_pListener.OnStartElement(this);

      break;
    case TimeProcess.EVENT_STOP:
      if (((_process != this.m_Animation) || (this.m_Mover.is_run())) && 
        (_process != this.m_Mover) && (_process != this.m_Jumper)) break;
      this.m_States.unset(ST_RUN);
      if(this.m_pListener == null) break;
      this.m_pListener.OnStopElement(this); break;
    case TimeProcess.EVENT_UPDATE:
      // Updates from the main animation do not move the mesh, so they leave the matrix flag alone.
      if ((_process != this.m_Mover) && (_process != this.m_Jumper) && (_process != this.m_Rotator))
        break;
      // Falls through into the empty BEGIN and END cases, which do nothing.
      InvalidateMatrix();
    case TimeProcess.EVENT_BEGIN:
    case TimeProcess.EVENT_END:
    }
  }

  /**
   * Swap and fall moves differ only in the mode they record; each starts a mover trip with m_V and
   * m_A.
   */
  public void SwapMoveTo(float _posx, float _posy)
  {
    this.m_Mode = MD_SWAP_MOVE;
    this.m_Mover.MoveTo2(_posx, _posy, this.m_V, this.m_A);
  }

  public void FallTo(float _posx, float _posy) {
    this.m_Mode = MD_FALL_TO;
    this.m_Mover.MoveTo2(_posx, _posy, this.m_V, this.m_A);
  }

  public void FallIn(float _posx, float _posy) {
    this.m_Mode = MD_FALL_IN;
    this.m_Mover.MoveTo2(_posx, _posy, this.m_V, this.m_A);
    // MoveTo2 must run first so that get_time_length hands the animation the length of this trip.
    this.m_Animation.start(256.0F, this.m_Mover.get_time_length());
  }

  /**
   * Starts only the frame animation and leaves the mover alone, so this animation's start and stop
   * events drive the run state as long as the mover is idle.
   */
  public void FallOut(float _time_length)
  {
    this.m_Mode = MD_FALL_OUT;
    this.m_Animation.start(256.0F, _time_length);
  }

  /**
   * The jumper gets 350 and the rotator 700, twice as long.
   */
  public void Jump(float _time_length)
  {
    float TIME_AMP = 350.0F;
    float ROT_TIME_AMP = 2.0F * TIME_AMP;
    this.m_Mode = MD_JUMP;
    this.m_Jumper.move(TIME_AMP);
    this.m_Rotator.move(ROT_TIME_AMP);
  }

  /**
   * Besides the animation, queues a node mover for the mesh chosen by elementMeshId.
   */
  public void Flare(float _time_length)
  {
    this.m_Mode = MD_FLARE;
    this.m_Animation.start(256.0F, _time_length);
    startMoveElement();
  }

/**
 * Picks a mover by elementMeshId: ids 0 through 6 get an ElementMover, 16 to 22 each go toward a
 * fixed row of MachGameStarter.elCoordinates, and 23 to 25 go toward (-halfScreen3DWidth,
 * halfScreen3DHeight). Any other id queues nothing. Each call adds a new entry to
 * NodeMover.nodesToMove.
 */
public void startMoveElement()
{
    switch(elementMeshId)
    {
        case MD_NONE:
        case MD_FALL_TO:
        case MD_FALL_IN:
        case MD_FALL_OUT:
        case MD_SWAP_MOVE:
        case MD_JUMP:
        case MD_FLARE:
        {
            NodeMover.nodesToMove.add(new ElementMover(elementMesh));
        }
        break;
        // Rows are taken out of order: 16 uses row 0, 17 row 6, 18 row 1, 19 row 4, 20 row 5, 21
        // row 3 and 22 row 2.
        case 16:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[0][0], MachGameStarter.elCoordinates[0][1], elementMeshId));
        }
        break;
        case 17:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[6][0], MachGameStarter.elCoordinates[6][1], elementMeshId));
        }
        break;
        case 18:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[1][0], MachGameStarter.elCoordinates[1][1], elementMeshId));
        }
        break;
        case 19:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[4][0], MachGameStarter.elCoordinates[4][1], elementMeshId));
        }
        break;
        case 20:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[5][0], MachGameStarter.elCoordinates[5][1], elementMeshId));
        }
        break;
        case 21:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[3][0], MachGameStarter.elCoordinates[3][1], elementMeshId));
        }
        break;
        case 22:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, MachGameStarter.elCoordinates[2][0], MachGameStarter.elCoordinates[2][1], elementMeshId));
        }
        break;
        case 23:
        case 24:
        case 25:
        {
            NodeMover.nodesToMove.add(new GenaNodeToPoint(elementMesh, -CurrentData.halfScreen3DWidth, CurrentData.halfScreen3DHeight, elementMeshId));
        }
        break;
    }
}

  /**
   * Appear, Thaw and Unblock differ only in the mode they record; each runs the frame animation
   * with 256 over _time_length.
   */
  public void Appear(float _time_length)
  {
    this.m_Mode = MD_APPEAR;
    this.m_Animation.start(256.0F, _time_length);
  }

  public void Thaw(float _time_length) {
    this.m_Mode = MD_THAW;
    this.m_Animation.start(256.0F, _time_length);
  }

  public void Unblock(float _time_length) {
    this.m_Mode = MD_UNBLOCK;
    this.m_Animation.start(256.0F, _time_length);
  }

  /**
   * Stops the jumper, main animation and mover; the rotator and idle animation keep running.
   */
  public void StopElement() {
    this.m_Jumper.stop();
    this.m_Animation.stop();
    this.m_Mover.stop();
  }

  /**
   * Ignored while a rotation is running, or while the element is blocked or frozen (counter 0 or
   * more).
   */
  public void Rotate() {
    if ((this.m_Rotator.is_run()) || (IsBlock()) || (IsFrozen())) {
      return;
    }
    float ROT_TIME_AMP = 1000.0F;
    this.m_Rotator.move(ROT_TIME_AMP * 1.0F);
  }

  /**
   * The position lives in the mover; setting it does not invalidate the matrix.
   */
  void SetPosition(float _x, float _y) {
    this.m_Mover.SetPosition(_x, _y);
  }

  Vector2f GetPosition() {
    return this.m_Mover.GetPosition();
  }

  /**
   * Writes id, data, frozen, block, wave data and the property word; readFrom must read them in
   * the same order. Mode, states, cell, listener and position are not saved.
   */
  public void writeTo(DataOutputStreamEx dosx) throws IOException
  {
    dosx.writeInt(this.m_Id);
    dosx.writeInt(this.m_Data);
    dosx.writeByte(this.m_Frozen);
    dosx.writeByte(this.m_Block);

    dosx.writeByte(this.m_WaveData);

    dosx.writeInt(this.m_Properties.m_data);
  }

  public void readFrom(DataInputStreamEx disx) throws IOException
  {
    this.m_Id = disx.readInt();
    this.m_Data = disx.readInt();
    this.m_Frozen = disx.readByte();
    this.m_Block = disx.readByte();

    this.m_WaveData = disx.readByte();

    this.m_Properties.m_data = disx.readInt();

    // Places and shows the mesh at the mover's current position, which readFrom does not change.
    UpdateMatrix();
  }
}
