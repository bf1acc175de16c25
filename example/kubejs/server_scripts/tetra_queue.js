// Server script: queued on every data reload, on top of the startup entries.
hp_TetraDataEvents.queue(event => {
  // Overrides a value of the startup script's mythril
  event.data('materials', 'metal/mythril', { durability: 1200 })

  // One more entry
  event.material('gem', 'starstone')
    .name('en_us', 'Starstone')
    .stats(4, 6, 1)
    .durability(400)
    .itemTag('forge:gems/starstone')
    .tint('purple')
})
