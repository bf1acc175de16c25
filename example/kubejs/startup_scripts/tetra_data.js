// Startup script: builds Tetra data with each builder family of tetra_data_kubejs.
hp_TetraDataEvents.register(event => {
  // Log each injected entry and its JSON
  event.debugOutput()

  // A material: tetra:materials/metal/mythril.json and its names
  event.material('metal', 'mythril')
    .name('en_us', 'Mythril')
    .name('秘银')
    .stats(6, 4, 2)
    .durability(900)
    .integrity(3, 0)
    .magicCapacity(60)
    .item('minecraft:diamond')
    .tint('cyan')
    .requires({ hammer_dig: 2 })
    .improvements({ arrested: 1 })

  // A module with a variant: tetra:modules/sword/mythril_blade.json
  event.module('sword/mythril_blade')
    .type('tetra:basic_major_module')
    .slots('sword/blade')
    .improvements('sword/shared/')
    .name('en_us', 'Mythril blade')
    .addVariant(variant => variant
      .key('mythril_blade/mythril')
      .name('en_us', 'Mythril blade')
      .materials('tetra:metal/mythril')
      .durability(900)
      .integrity(-3)
      .attributes({ 'generic.attack_damage': 6 })
      .effects({ sweeping: 2 })
      .glyph(16, 0))

  // An improvement with levels: tetra:improvements/sword/mythril.json
  event.improvement()
    .path('sword/mythril/')
    .improvementKey('mythril_edge')
    .group('edge')
    .name('en_us', 'Mythril edge')
    .atLevel(1, level => level.attributes({ 'generic.attack_damage': 1 }))
    .atLevel(2, level => level.attributes({ 'generic.attack_damage': 2 }).integrity(-1))

  // A schematic with an outcome and a requirement: tetra:schematics/sword/mythril_blade.json
  event.schematic('sword/mythril_blade')
    .name('en_us', 'Mythril blade')
    .slots('sword/blade')
    .materialSlotCount(1)
    .displayType('major')
    .requirement(requirement => requirement.slot('sword/blade'))
    .addOutcome(outcome => outcome
      .materials('tetra:metal/mythril')
      .module('sword/mythril_blade', 'mythril_blade/mythril')
      .requiredTool('hammer_dig', 2))

  // Any data folder: merged into the data pack's iron, and a cobalt copied from it
  event.data('materials', 'metal/iron', { durability: 300 }).mergeExisting()
  event.data('materials', 'metal/cobalt', { key: 'cobalt', primary: 7 }).copyFrom('metal/iron')

  // Translations: one with an argument, and a zh_cn-only name that every language falls back to
  event.lang('en_us', 'tetra.example.weight', 'Mythril is %s times lighter than iron')
  event.lang('tetra.material.cobalt', '钴')
})
